package com.ralnoro.commons.web.security.config;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;

/**
 * Stand-in for the commons library's hook by which a component adds its rules to the service's web security.
 */
public interface HttpSecurityConfigurer
{
    void configure(HttpSecurity http) throws Exception;
}
