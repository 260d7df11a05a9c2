/*
 * Checked exception for failures while splitting inputs into iterate units, with the usual message
 * and cause constructors.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

public class IterateUnitsSplitterException extends Exception {

    private static final long serialVersionUID = 1L;

    public IterateUnitsSplitterException(String message, Throwable cause) {
        super(message, cause);
    }

    public IterateUnitsSplitterException(String message) {
        super(message);
    }

    public IterateUnitsSplitterException(Throwable cause) {
        super(cause);
    }

}
