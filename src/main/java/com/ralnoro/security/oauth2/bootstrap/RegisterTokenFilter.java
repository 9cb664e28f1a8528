/*
 * Receives the registration token that the auth server posts back after a callback request and
 * passes it to the shared ClientRegisterer, whose current or next bootstrap attempt then uses it
 * for the delete and register calls.
 */
package com.ralnoro.security.oauth2.bootstrap;

import com.ralnoro.commons.logging.Logger;
import com.ralnoro.commons.logging.LoggerFactory;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Filter to accept an access token from the registration callback.
 */
public class RegisterTokenFilter implements Filter
{
    private static final Logger logger = LoggerFactory.getLogger(RegisterTokenFilter.class);

    private final ClientRegisterer clientRegisterer;

    public RegisterTokenFilter(ClientRegisterer clientRegisterer)
    {
        this.clientRegisterer = clientRegisterer;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        // The token comes from the token request parameter and is dropped unless a callback is
        // pending, so requests arriving outside a registration round set nothing.
        String token = request.getParameter("token");
        if (token != null && clientRegisterer.isCallbackRequested())
        {
            clientRegisterer.setAccessTokenValue(token);
            logger.info(LogMessages.RECEIVED_TOKEN);
        }
    }

    @Override
    public void init(FilterConfig filterConfig)
        throws ServletException
    {
        // nothing
    }

    @Override
    public void destroy()
    {
        // nothing
    }
}
