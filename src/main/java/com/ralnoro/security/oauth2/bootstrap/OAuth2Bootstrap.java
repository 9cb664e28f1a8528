package com.ralnoro.security.oauth2.bootstrap;

import com.ralnoro.commons.logging.Logger;
import com.ralnoro.commons.logging.LoggerFactory;
import com.ralnoro.commons.web.security.config.HttpSecurityConfigurer;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.web.client.RestTemplate;

/**
 * Configuration for the main components of the OAuth 2.0 Service Bootstrap.
 */
@Profile("!disable-oauth2")
@ConditionalOnExpression("'${security.ignored:}'!='/**'")
@ConditionalOnWebApplication
@Configuration
@EnableConfigurationProperties(OAuth2BootstrapProperties.class)
public class OAuth2Bootstrap
{
    private static final Logger LOGGER = LoggerFactory.getLogger(OAuth2Bootstrap.class);

    /**
     * Shared by the filter mapping and the permitAll rule, so the two always point at the same
     * URI.
     */
    private final String REGISTER_TOKEN_URI = "/oauth/register";

    /**
     * Handed to the registerer, which uses it for every token, delete and register call.
     */
    @Autowired
    private RestTemplate restTemplate;

    @ConditionalOnMissingBean(ClientRegisterer.class)
    @Bean
    public ClientRegisterer clientRegisterer()
    {
        LOGGER.debug("Creating OAuth2 client registerer");
        return new ClientRegisterer(restTemplate);
    }

    /**
     * Create the filter to accept a registration token.
     */
    @Bean
    public FilterRegistrationBean registerTokenFilter(ClientRegisterer clientRegisterer)
    {
        LOGGER.debug("Creating filter to accept registration tokens at URI {}", REGISTER_TOKEN_URI);
        // The registerer arrives as a bean parameter, so the filter writes tokens into the same
        // instance that runs bootstrap, whether this class created it or another bean was defined.
        RegisterTokenFilter filter = new RegisterTokenFilter(clientRegisterer);
        FilterRegistrationBean filterRegistrationBean = new FilterRegistrationBean();
        filterRegistrationBean.setFilter(filter);
        // Maps only the exact registration URI, leaving other requests untouched by the filter.
        filterRegistrationBean.setUrlPatterns(Arrays.asList(REGISTER_TOKEN_URI));
        return filterRegistrationBean;
    }

    @Bean
    public HttpSecurityConfigurer permitRegisterTokenRequests()
    {
        return new HttpSecurityConfigurer()
        {
            @Override
            public void configure(HttpSecurity http) throws Exception
            {
                LOGGER.debug("Setting security to permitAll for URI {}", REGISTER_TOKEN_URI);
                // Lets the server's callback reach the filter without authenticating, since the
                // service holds no token while it waits for this one.
                http.authorizeRequests()
                    .antMatchers(REGISTER_TOKEN_URI)
                    .permitAll();
            }
        };
    }
}
