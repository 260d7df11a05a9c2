/*
 * A ServiceException subtype with no extra state; each of its four constructors hands its
 * arguments unchanged to the matching ServiceException constructor.
 */
package com.zalvevio.client.thin.model.exceptions;

public class MaintenanceModeException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public MaintenanceModeException() {
        super();
    }

    public MaintenanceModeException(String message) {
        super(message);
    }

    public MaintenanceModeException(String message, Throwable cause) {
        super(message, cause);
    }

    public MaintenanceModeException(Throwable cause) {
        super(cause);
    }
}
