package com.zalvevio.api.progene.workflow;

/**
 * Exception used to indicate that no common type has been found.
 */
public class NoCommonWorkflowInputTypeException extends RuntimeException {

    /**
     * UID used for (de)serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new common type not found exception.
     */
    public NoCommonWorkflowInputTypeException() {
        // Unchecked, so callers need not declare it. The message is fixed and carries no details
        // of the inputs.
        super("No common type for input was found");
    }
}
