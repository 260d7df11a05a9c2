/*
 * Checked exception holding a message, an underlying cause, or both; callers must catch or declare
 * it.
 */
package com.zalvevio.api.base.io;

public class ExportException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExportException(String message) {
        super(message);
    }

    /**
     * With only a cause, the message becomes the cause's toString, or null if the cause is null.
     */
    public ExportException(Throwable cause) {
        super(cause);
    }

    public ExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
