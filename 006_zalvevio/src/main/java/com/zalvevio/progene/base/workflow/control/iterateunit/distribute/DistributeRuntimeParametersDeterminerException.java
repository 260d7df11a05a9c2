/*
 * Checked exception thrown when a distribute's column or iterate setup cannot be resolved; callers
 * of populateDistribute must handle it.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit.distribute;

public class DistributeRuntimeParametersDeterminerException extends Exception {

    public DistributeRuntimeParametersDeterminerException(String message, Throwable cause) {
        super(message, cause);
    }

    public DistributeRuntimeParametersDeterminerException(String message) {
        super(message);
    }

    public DistributeRuntimeParametersDeterminerException(Throwable cause) {
        super(cause);
    }
    
    private static final long serialVersionUID = 1L;
    

}
