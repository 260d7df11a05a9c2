package com.zalvevio.client.thin.model.exceptions;

public class NoMoreLicensesException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoMoreLicensesException() {
        super();
    }

    public NoMoreLicensesException(java.lang.String message) {
        super(message);
    }

    public NoMoreLicensesException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public NoMoreLicensesException(java.lang.Throwable cause) {
        super(cause);
    }

    public NoMoreLicensesException(java.lang.Exception cause) {
        super(cause);
    }
}
