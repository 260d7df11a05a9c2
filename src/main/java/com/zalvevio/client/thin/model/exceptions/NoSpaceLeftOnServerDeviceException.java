package com.zalvevio.client.thin.model.exceptions;

public class NoSpaceLeftOnServerDeviceException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoSpaceLeftOnServerDeviceException() {
        super();
    }

    public NoSpaceLeftOnServerDeviceException(java.lang.String message) {
        super(message);
    }

    public NoSpaceLeftOnServerDeviceException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public NoSpaceLeftOnServerDeviceException(java.lang.Throwable cause) {
        super(cause);
    }
}
