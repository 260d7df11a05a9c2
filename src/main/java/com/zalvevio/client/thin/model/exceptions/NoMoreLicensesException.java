/*
 * Adds no members beyond a serialVersionUID; every constructor forwards to ServiceException, which
 * stores its own copy of the message alongside the one Exception keeps.
 */
package com.zalvevio.client.thin.model.exceptions;

public class NoMoreLicensesException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public NoMoreLicensesException() {
        super();
    }

    public NoMoreLicensesException(String message) {
        super(message);
    }

    public NoMoreLicensesException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoMoreLicensesException(Throwable cause) {
        super(cause);
    }
}
