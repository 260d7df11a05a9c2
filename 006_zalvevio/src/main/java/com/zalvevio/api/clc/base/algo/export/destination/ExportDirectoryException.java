/*
 * Checked exception for an output directory that cannot be used for export, with constructors
 * taking a message, a cause, or both.
 */
package com.zalvevio.api.clc.base.algo.export.destination;

public class ExportDirectoryException extends Exception {

    private static final long serialVersionUID = 1L;
    
    public ExportDirectoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExportDirectoryException(String message) {
        super(message);
    }

    public ExportDirectoryException(Throwable cause) {
        super(cause);
    }

}
