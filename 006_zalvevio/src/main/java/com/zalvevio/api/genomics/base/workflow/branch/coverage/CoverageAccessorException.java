/*
 * A checked exception for coverage lookups: raised when no contributor fits a report, or by a
 * contributor's own getters.
 */
package com.zalvevio.api.genomics.base.workflow.branch.coverage;

public class CoverageAccessorException extends Exception {

    private static final long serialVersionUID = 1L;


    public CoverageAccessorException(String message) {
        super(message);
    }


    public CoverageAccessorException(String message, Throwable cause) {
        super(message, cause);
    }
}
