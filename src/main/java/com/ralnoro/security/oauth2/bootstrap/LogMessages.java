package com.ralnoro.security.oauth2.bootstrap;

import com.ralnoro.commons.logging.MessageId;

/**
 * Log messages for OAuth Bootstrap.
 */
public enum LogMessages implements MessageId
{
    /**
     * Client registered.
     * <ul>
     * <li>{} client-id</li>
     * </ul>
     */
    REGISTERED_CLIENT,

    /**
     * HTTP error while bootstrapping the client.
     * <ul>
     * <li>{} HTTP status</li>
     * <li>{} client-id</li>
     * <li>{} error message</li>
     * </ul>
     */
    HTTP_ERROR,

    /**
     * Other exception while bootstrapping the client.
     * <ul>
     * <li>{} client-id</li>
     * <li>{} error message</li>
     * </ul>
     */
    OTHER_ERROR,

    /**
     * Unable to perform client registration: no access token.
     */
    NO_ACCESS_TOKEN,

    /**
     * Received access token callback.
     */
    RECEIVED_TOKEN,

    /**
     * HTTP error while requesting a registration token.
     * <ul>
     * <li>{} HTTP status</li>
     * <li>{} error message</li>
     * </ul>
     */
    REGISTER_TOKEN_HTTP_4XX,

    SERVER_OUTDATED
}
