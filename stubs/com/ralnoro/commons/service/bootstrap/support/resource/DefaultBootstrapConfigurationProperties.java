package com.ralnoro.commons.service.bootstrap.support.resource;

/**
 * Stand-in for the commons library's base of bootstrap configuration properties; nothing here reads a member of it.
 */
public class DefaultBootstrapConfigurationProperties
{
}
