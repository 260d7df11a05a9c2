/*
 * Import failure whose message is meant to be shown to the user directly.
 */
package com.zalvevio.progene.base.metadata.importfromfile;

public class FileToTableImporterUserException extends FileToTableImporterException {
    private static final long serialVersionUID = 1L;

    public FileToTableImporterUserException(String message) {
        super(message);
    }
}
