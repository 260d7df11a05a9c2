/*
 * Checked failure of a metadata import, optionally carrying its underlying cause.
 */
package com.zalvevio.progene.base.metadata.importfromfile;

public class FileToTableImporterException extends Exception {
    private static final long serialVersionUID = 1L;

    public FileToTableImporterException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileToTableImporterException(String message) {
        super(message);
    }
}
