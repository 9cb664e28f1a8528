package com.ralnoro.commons.logging;

/**
 * Stand-in for the commons library's message id: names a log message, as an enum constant does.
 */
public interface MessageId
{
    String name();
}
