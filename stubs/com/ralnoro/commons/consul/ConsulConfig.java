package com.ralnoro.commons.consul;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the commons library's Consul configuration: the Consul token, from the setting {@code consul.token}
 * (none when unset).
 */
@Component
public class ConsulConfig
{
    @Value("${consul.token:}")
    private String token;

    public String getToken()
    {
        return token;
    }
}
