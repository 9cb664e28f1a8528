/*
 * Holds the settings under oauth2.client that describe the OAuth2 client to register: id, secret
 * and name, the scope, authorities, grant-type and redirect-URI lists, a token validity and a
 * use-sessions flag. Spring Boot fills it through the setters. The same prefix also binds the
 * ClientCredentialsResourceDetails bean in ClientConfiguration, so one client-id and client-secret
 * setting feeds both objects.
 */
package com.ralnoro.security.oauth2.client;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration properties of the OAuth2 client that the service registers with the logon server.
 */
@ConfigurationProperties("oauth2.client")
public class ClientProperties
{
    private String clientId;

    private String clientSecret;

    private String name;

    /**
     * A comma-separated setting such as openid,uaa.user binds as two entries; the list starts
     * empty, so an unset setting reads as an empty list, not null.
     */
    private List<String> scope = new ArrayList<>();

    private List<String> authorities = new ArrayList<>();

    private List<String> grantTypes = new ArrayList<>();

    /**
     * Several URIs may be given, comma-separated, in one setting, as with scope.
     */
    private List<String> redirectUri = new ArrayList<>();

    /**
     * Stays 0 when the setting is absent.
     */
    private int accessTokenValidity;

    /**
     * Stays false unless set.
     */
    private boolean useSessions;

    public String getClientId()
    {
        return clientId;
    }

    public void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    public String getClientSecret()
    {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret)
    {
        this.clientSecret = clientSecret;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Returns the held list itself, so a caller that changes it changes these properties; the
     * other list getters behave the same.
     */
    public List<String> getScope()
    {
        return scope;
    }

    public void setScope(List<String> scope)
    {
        this.scope = scope;
    }

    public List<String> getAuthorities()
    {
        return authorities;
    }

    public void setAuthorities(List<String> authorities)
    {
        this.authorities = authorities;
    }

    public List<String> getGrantTypes()
    {
        return grantTypes;
    }

    public void setGrantTypes(List<String> grantTypes)
    {
        this.grantTypes = grantTypes;
    }

    public List<String> getRedirectUri()
    {
        return redirectUri;
    }

    public void setRedirectUri(List<String> redirectUri)
    {
        this.redirectUri = redirectUri;
    }

    public int getAccessTokenValidity()
    {
        return accessTokenValidity;
    }

    public void setAccessTokenValidity(int accessTokenValidity)
    {
        this.accessTokenValidity = accessTokenValidity;
    }

    public boolean isUseSessions()
    {
        return useSessions;
    }

    public void setUseSessions(boolean useSessions)
    {
        this.useSessions = useSessions;
    }
}
