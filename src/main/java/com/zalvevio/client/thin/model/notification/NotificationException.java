/*
 * ServiceException subtype that NotificationChannel.publish declares it may throw. It adds no
 * state, and its four constructors pass the message and cause straight to the parent.
 */
package com.zalvevio.client.thin.model.notification;

import com.zalvevio.client.thin.model.exceptions.ServiceException;

public class NotificationException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public NotificationException() {
        super();
    }

    public NotificationException(String message) {
        super(message);
    }

    public NotificationException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotificationException(Throwable cause) {
        super(cause);
    }
}
