package com.zalvevio.api.genomics.base.multiplex;

/**
 * Generic exception from a {@link MultiplexComputer}
 */
public class MultiplexComputerException extends Exception {
    /**
     * MultiplexComputerUserException extends this to mark bad input. Catch it before this type to
     * tell user mistakes apart from other failures.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a {@code MultiplexComputerException} with the specified detail
     * message and cause.
     *
     * @param message the detail message
     * @param cause the cause (A {@code null} value is permitted, and indicates that the cause is nonexistent or
     * unknown.)
     */
    public MultiplexComputerException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a {@code MultiplexComputerException} with the specified detail
     * message.
     *
     * @param message the detail message
     */
    public MultiplexComputerException(String message) {
        super(message);
    }

    /**
     * Constructs a {@code MultiplexComputerException} with the specified cause.
     *
     * @param cause the cause
     */
    public MultiplexComputerException(Throwable cause) {
        super(cause);
    }
}
