/*
 * Unchecked failure raised while loading or parsing an importable table, optionally wrapping the
 * underlying cause.
 */
package com.zalvevio.progene.base.metadata.importsource;

public class ImportableTableException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ImportableTableException(String message, Throwable cause) {
        super(message, cause);
    }

    public ImportableTableException(String message) {
        super(message);
    }
}
