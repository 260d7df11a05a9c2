/*
 * ServiceException subtype with no extra state. Its four constructors forward the message and
 * cause unchanged, so it differs from other service errors only by its type when caught.
 */
package com.zalvevio.client.thin.model.notification;

import com.zalvevio.client.thin.model.exceptions.ServiceException;

public class NotificationValidationException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public NotificationValidationException() {
        super();
    }

    public NotificationValidationException(String message) {
        super(message);
    }

    public NotificationValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotificationValidationException(Throwable cause) {
        super(cause);
    }
}
