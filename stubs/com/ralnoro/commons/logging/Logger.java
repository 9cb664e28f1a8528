package com.ralnoro.commons.logging;

import java.util.Arrays;

/**
 * Stand-in for the commons library's logger: writes through SLF4J, a {@link MessageId} as its name followed by its
 * arguments.
 */
public class Logger
{
    private final org.slf4j.Logger logger;

    Logger(org.slf4j.Logger logger)
    {
        this.logger = logger;
    }

    public boolean isDebugEnabled()
    {
        return logger.isDebugEnabled();
    }

    public void debug(String format, Object... args)
    {
        logger.debug(format, args);
    }

    public void error(String format, Object... args)
    {
        logger.error(format, args);
    }

    public void info(MessageId id, Object... args)
    {
        logger.info(format(id, args));
    }

    public void warn(MessageId id, Object... args)
    {
        logger.warn(format(id, args));
    }

    public void error(MessageId id, Object... args)
    {
        logger.error(format(id, args));
    }

    private static String format(MessageId id, Object... args)
    {
        return id.name() + " " + Arrays.toString(args);
    }
}
