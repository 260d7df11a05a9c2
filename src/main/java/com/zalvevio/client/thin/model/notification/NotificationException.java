package com.zalvevio.client.thin.model.notification;

public class NotificationException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotificationException() {
        super();
    }

    public NotificationException(java.lang.String message) {
        super(message);
    }

    public NotificationException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public NotificationException(java.lang.Throwable cause) {
        super(cause);
    }
}
