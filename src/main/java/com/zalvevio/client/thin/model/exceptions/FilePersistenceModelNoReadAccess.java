package com.zalvevio.client.thin.model.exceptions;

public class FilePersistenceModelNoReadAccess extends Exception {

    private static final long serialVersionUID = 1L;

    public FilePersistenceModelNoReadAccess() {
        super();
    }

    public FilePersistenceModelNoReadAccess(java.lang.String message) {
        super(message);
    }

    public FilePersistenceModelNoReadAccess(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public FilePersistenceModelNoReadAccess(java.lang.Throwable cause) {
        super(cause);
    }
}
