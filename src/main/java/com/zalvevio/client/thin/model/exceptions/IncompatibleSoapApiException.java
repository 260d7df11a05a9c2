package com.zalvevio.client.thin.model.exceptions;

public class IncompatibleSoapApiException extends com.zalvevio.client.thin.model.exceptions.ServiceException {

    private static final long serialVersionUID = 1L;

    public IncompatibleSoapApiException() {
        super();
    }

    public IncompatibleSoapApiException(java.lang.String message) {
        super(message);
    }

    public IncompatibleSoapApiException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public IncompatibleSoapApiException(java.lang.Throwable cause) {
        super(cause);
    }

    public IncompatibleSoapApiException(java.lang.Error arg0) {
        super();
    }
}
