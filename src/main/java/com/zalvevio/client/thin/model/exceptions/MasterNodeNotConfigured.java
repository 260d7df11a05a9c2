/*
 * Extends ServiceException directly and adds no fields; when built from a cause alone, the message
 * is copied from that cause rather than supplied by the caller.
 */
package com.zalvevio.client.thin.model.exceptions;

public class MasterNodeNotConfigured extends ServiceException {

    private static final long serialVersionUID = 1L;

    public MasterNodeNotConfigured() {
        super();
    }

    public MasterNodeNotConfigured(String message) {
        super(message);
    }

    public MasterNodeNotConfigured(String message, Throwable cause) {
        super(message, cause);
    }

    public MasterNodeNotConfigured(Throwable cause) {
        super(cause);
    }
}
