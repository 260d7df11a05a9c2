package com.zalvevio.api.genomics.base.multiplex;

/**
 * Thrown if the user has fed incorrect input.
 */
public class MultiplexComputerUserException extends MultiplexComputerException {
    private static final long serialVersionUID = 1L;

    /**
     * Carries a message only, with no cause, meant for input the user must correct.
     */
    public MultiplexComputerUserException(String text) {
        super(text);
    }
}
