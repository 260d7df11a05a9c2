package com.zalvevio.progene.base.workflow.control.iterateunit;

/**
 * Exception thrown if the input could not produce an object name.
 */
public class ObjectNameException extends Exception {
    private static final long serialVersionUID = 1L;

    private final Object input;

    /**
     * Creates an instance of {@link ObjectNameException} with a default error message.
     *
     * @param input the input that did not produce an object name
     * @param e     the causing exception
     */
    public ObjectNameException(Object input, Exception e) {
        // The message is built from the input's toString. The input is kept so callers can get it
        // back from getInput.
        super("Failed to get name of input " + input, e);
        this.input = input;
    }

    /**
     * Creates an instance of {@link ObjectNameException}.
     *
     * @param input        the input that did not produce an object name
     * @param errorMessage the error message
     * @param e            the causing exception
     */
    public ObjectNameException(Object input, String errorMessage, Exception e) {
        // The caller's message is used as it is, and the input is not added to it.
        super(errorMessage, e);

        this.input = input;
    }

    /**
     * Gets the input which the exception regards.
     *
     * @return the input which the exception regards.
     */
    public Object getInput() {
        return input;
    }
}
