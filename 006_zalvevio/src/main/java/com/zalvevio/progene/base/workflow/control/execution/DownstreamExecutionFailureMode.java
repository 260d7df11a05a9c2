package com.zalvevio.progene.base.workflow.control.execution;

/**
 * Possible behaviors which are wanted if a downstream 
 * sub-workflow (or normal sub-workflow) fails..
 */
public enum DownstreamExecutionFailureMode {
    /**
     * the dependee does not handle the exceptional downstream execution
     */
    FAIL,
    /**
     * the dependee handles the exceptional downstream execution by just carrying on
     */
    PROCEED;
    
    /**
     * Without an explicit choice, the dependee does not handle a failing downstream execution.
     */
    public static DownstreamExecutionFailureMode getDefault() {
        return FAIL;
    }
}
