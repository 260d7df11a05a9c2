/*
 * Differs from ServiceException only by type; unlike ServiceException and
 * PluginManagementException, it offers no constructor that takes the cause before the message.
 */
package com.zalvevio.client.thin.model.exceptions;

public class ReplacedCommandsException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public ReplacedCommandsException() {
        super();
    }

    public ReplacedCommandsException(String message) {
        super(message);
    }

    public ReplacedCommandsException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReplacedCommandsException(Throwable cause) {
        super(cause);
    }
}
