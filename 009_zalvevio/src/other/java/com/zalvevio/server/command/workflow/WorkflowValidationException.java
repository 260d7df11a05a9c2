/*
 * Unchecked exception that carries only a message.
 */
package com.zalvevio.server.command.workflow;

public class WorkflowValidationException extends RuntimeException {

    public WorkflowValidationException(String s) {
        super(s);
    }
}
