package com.ralnoro.commons.web.security.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;

/**
 * Stand-in for the commons library's web security: applies every {@link HttpSecurityConfigurer} bean, then requires
 * authentication (HTTP basic) for every other request.
 */
@Configuration
public class WebSecurityConfig extends WebSecurityConfigurerAdapter
{
    @Autowired(required = false)
    private List<HttpSecurityConfigurer> configurers = new ArrayList<>();

    @Override
    protected void configure(HttpSecurity http) throws Exception
    {
        for (HttpSecurityConfigurer configurer : configurers)
        {
            configurer.configure(http);
        }
        http.authorizeRequests().anyRequest().authenticated().and().httpBasic();
    }
}
