/*
 * Behaves as ServiceException in every respect but its type; the stack trace text built from a
 * cause covers only that cause's own frames, not the causes behind it.
 */
package com.zalvevio.client.thin.model.exceptions;

public class NotAServerConfigurationException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public NotAServerConfigurationException() {
        super();
    }

    public NotAServerConfigurationException(String message) {
        super(message);
    }

    public NotAServerConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotAServerConfigurationException(Throwable cause) {
        super(cause);
    }
}
