package com.zalvevio.client.thin.model.exceptions;

public class MasterNodeNotConfigured extends Exception {

    private static final long serialVersionUID = 1L;

    public MasterNodeNotConfigured() {
        super();
    }

    public MasterNodeNotConfigured(java.lang.String message) {
        super(message);
    }

    public MasterNodeNotConfigured(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public MasterNodeNotConfigured(java.lang.Throwable cause) {
        super(cause);
    }
}
