/*
 * Checked exception thrown by IterateExploder for inconsistent nesting, or when an iterate
 * produces no chain.
 */
package com.zalvevio.api.clc.base.workflow.control.explode;

public class IterateExploderException extends Exception {

    private static final long serialVersionUID = 1L;

    public IterateExploderException(String message, Throwable cause) {
        super(message, cause);
    }

    public IterateExploderException(String message) {
        super(message);
    }

    public IterateExploderException(Throwable cause) {
        super(cause);
    }

}
