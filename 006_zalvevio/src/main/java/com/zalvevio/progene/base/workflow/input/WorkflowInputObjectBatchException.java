/*
 * Checked exception for failures while processing input object batches; its three constructors
 * pass the message, the cause or both to Exception.
 */
package com.zalvevio.progene.base.workflow.input;

/**
 * Exception thrown when problems with processing batches occurred.
 */
public class WorkflowInputObjectBatchException extends java.lang.Exception{

    private static final long serialVersionUID = 1L;

    public WorkflowInputObjectBatchException(String message, Throwable cause){
        super(message, cause);
    }

    public WorkflowInputObjectBatchException(String message){
        super(message);
    }

    public WorkflowInputObjectBatchException(Throwable cause){
        super(cause);
    }
}
