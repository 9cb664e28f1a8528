package com.ralnoro.commons.service.bootstrap.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the commons library's marker of a service bootstrapper and of the way it is provided.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BootstrapConfigurer
{
    ProviderMode mode();

    /**
     * The ways a bootstrapper is provided.
     */
    enum ProviderMode
    {
        DEFAULT
    }
}
