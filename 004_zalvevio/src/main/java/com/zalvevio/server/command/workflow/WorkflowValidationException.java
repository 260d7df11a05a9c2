/*
 * Unchecked exception that carries only a message, with a fixed serial version.
 */
package com.zalvevio.server.command.workflow;

class WorkflowValidationException extends RuntimeException
{

    private static final long serialVersionUID = 1L;

    WorkflowValidationException(String message)
    {
        super(message);
    }
}
