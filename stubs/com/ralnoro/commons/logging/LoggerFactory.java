package com.ralnoro.commons.logging;

/**
 * Stand-in for the commons library's logger factory.
 */
public final class LoggerFactory
{
    private LoggerFactory()
    {
    }

    public static Logger getLogger(Class<?> type)
    {
        return new Logger(org.slf4j.LoggerFactory.getLogger(type));
    }
}
