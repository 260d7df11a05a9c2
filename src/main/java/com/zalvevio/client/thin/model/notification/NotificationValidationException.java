package com.zalvevio.client.thin.model.notification;

public class NotificationValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotificationValidationException() {
        super();
    }

    public NotificationValidationException(java.lang.String message) {
        super(message);
    }

    public NotificationValidationException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public NotificationValidationException(java.lang.Throwable cause) {
        super(cause);
    }
}
