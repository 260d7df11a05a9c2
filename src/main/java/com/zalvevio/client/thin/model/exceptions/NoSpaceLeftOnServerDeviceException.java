/*
 * A ServiceException subtype with no added state; its getMessage prefers the message stored by
 * ServiceException and falls back to Exception's message only when that is null.
 */
package com.zalvevio.client.thin.model.exceptions;

public class NoSpaceLeftOnServerDeviceException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public NoSpaceLeftOnServerDeviceException() {
        super();
    }

    public NoSpaceLeftOnServerDeviceException(String message) {
        super(message);
    }

    public NoSpaceLeftOnServerDeviceException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoSpaceLeftOnServerDeviceException(Throwable cause) {
        super(cause);
    }
}
