package com.ralnoro.security.oauth2.sso;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration properties for single sign-on: the context path under which the client's redirect URIs lie.
 */
@ConfigurationProperties("oauth2.sso")
public class SsoProperties
{
    private String contextPath = "";

    public String getContextPath()
    {
        return contextPath;
    }

    public void setContextPath(String contextPath)
    {
        this.contextPath = contextPath;
    }
}
