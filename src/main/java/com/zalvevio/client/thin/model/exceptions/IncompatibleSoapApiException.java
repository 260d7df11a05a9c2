/*
 * A ServiceException subtype with the four usual constructors, each forwarding its message and
 * cause unchanged to the parent; its serialVersionUID is fixed at 1.
 */
package com.zalvevio.client.thin.model.exceptions;

public class IncompatibleSoapApiException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public IncompatibleSoapApiException() {
        super();
    }

    public IncompatibleSoapApiException(String message) {
        super(message);
    }

    public IncompatibleSoapApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public IncompatibleSoapApiException(Throwable cause) {
        super(cause);
    }
}
