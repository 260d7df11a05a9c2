/*
 * Only its type sets it apart from ServiceException; getHumanMessage returns the plain message
 * until a human message is set on the instance.
 */
package com.zalvevio.client.thin.model.exceptions;

public class InvalidLicenseException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public InvalidLicenseException() {
        super();
    }

    public InvalidLicenseException(String message) {
        super(message);
    }

    public InvalidLicenseException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidLicenseException(Throwable cause) {
        super(cause);
    }
}
