package com.ralnoro.security.oauth2.client;

import com.ralnoro.security.oauth2.sso.SsoProperties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsAccessTokenProvider;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsResourceDetails;

/**
 * Configuration of the OAuth2 client that the service registers, and of the way to obtain its access token.
 */
@Configuration
@EnableConfigurationProperties({ ClientProperties.class, SsoProperties.class })
public class ClientConfiguration
{
    /**
     * The client's id and secret and the logon server's token URI, from the settings under {@code oauth2.client}.
     */
    @Bean
    @ConfigurationProperties("oauth2.client")
    public ClientCredentialsResourceDetails clientCredentialsResourceDetails()
    {
        // Starts empty. Spring Boot then binds the oauth2.client settings onto it, such as
        // client-id, client-secret and access-token-uri. ClientProperties reads the same prefix,
        // so one client id is used both to fetch the token and to register.
        return new ClientCredentialsResourceDetails();
    }

    // It holds no settings of its own; it is given the resource details on each call and gets a
    // token by the client-credentials grant.
    @Bean
    public ClientCredentialsAccessTokenProvider clientCredentialsAccessTokenProvider()
    {
        return new ClientCredentialsAccessTokenProvider();
    }
}
