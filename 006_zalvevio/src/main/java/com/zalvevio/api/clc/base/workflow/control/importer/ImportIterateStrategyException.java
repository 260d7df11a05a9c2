/*
 * Checked exception declared by ImportSimpleIterateStrategy.groupFiles; the three constructors
 * pass a message, a cause or both straight to Exception.
 */
package com.zalvevio.api.clc.base.workflow.control.importer;

public class ImportIterateStrategyException extends Exception {

    private static final long serialVersionUID = 1L;

    public ImportIterateStrategyException(String message, Throwable cause) {
        super(message, cause);
    }

    public ImportIterateStrategyException(String message) {
        super(message);
    }

    public ImportIterateStrategyException(Throwable cause) {
        super(cause);
    }
}
