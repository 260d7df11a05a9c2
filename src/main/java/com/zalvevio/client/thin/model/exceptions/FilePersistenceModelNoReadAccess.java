/*
 * Behaves as ServiceException apart from its type. A cause passed in becomes the stack trace text:
 * the cause's toString followed by one tab-indented "at" line per frame.
 */
package com.zalvevio.client.thin.model.exceptions;

public class FilePersistenceModelNoReadAccess extends ServiceException {

    private static final long serialVersionUID = 1L;

    public FilePersistenceModelNoReadAccess() {
        super();
    }

    public FilePersistenceModelNoReadAccess(String message) {
        super(message);
    }

    public FilePersistenceModelNoReadAccess(String message, Throwable cause) {
        super(message, cause);
    }

    public FilePersistenceModelNoReadAccess(Throwable cause) {
        super(cause);
    }
}
