package com.ralnoro.commons.service.bootstrap.support;

/**
 * Stand-in for the commons library's service bootstrapper: work that a service does once it is up.
 */
public interface ServiceBootstrapper
{
    void bootstrap();
}
