/*
 * Unchecked exception for failures while finding iterate units, for example when a workflow cannot
 * be partitioned into sub-workflows.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

public class IterateUnitsException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public IterateUnitsException(String message, Throwable cause) {
        super(message, cause);
    }

    public IterateUnitsException(String message) {
        super(message);
    }

    public IterateUnitsException(Throwable cause) {
        super(cause);
    }
}
