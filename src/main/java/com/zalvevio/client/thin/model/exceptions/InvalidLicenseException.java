package com.zalvevio.client.thin.model.exceptions;

public class InvalidLicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidLicenseException() {
        super();
    }

    public InvalidLicenseException(java.lang.String message) {
        super(message);
    }

    public InvalidLicenseException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public InvalidLicenseException(java.lang.Throwable cause) {
        super(cause);
    }

    public InvalidLicenseException(java.lang.Exception cause) {
        super(cause);
    }
}
