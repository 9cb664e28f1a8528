package com.ralnoro.security.oauth2.bootstrap;

import com.ralnoro.commons.service.bootstrap.support.resource.DefaultBootstrapConfigurationProperties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration properties for the OAuth2 bootstrap.
 */
@ConfigurationProperties("sas.bootstrap.oauth2")
public class OAuth2BootstrapProperties extends DefaultBootstrapConfigurationProperties
{
}
