package com.zalvevio.api.free.algorithms.framework;

/**
 * Thrown by {@link Algorithm#calculate()}. An exception of type {@link #ERROR} stops the run and is
 * shown as an error; one of type {@link #NOTICE} is shown to the user and the results are still
 * handled.
 */
public class AlgorithmException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The run goes on; the message is posted to the user.
     */
    public static final int NOTICE = 0;

    /**
     * The run is stopped and the message shown as an error.
     */
    public static final int ERROR = 1;

    private final int type;

    /**
     * Creates an exception of type {@link #ERROR}.
     */
    public AlgorithmException(String message) {
        this(message, ERROR);
    }

    /**
     * @param type {@link #ERROR} or {@link #NOTICE}
     */
    public AlgorithmException(String message, int type) {
        super(message);
        this.type = type;
    }

    /**
     * @return {@link #ERROR} or {@link #NOTICE}
     */
    public int getType() {
        return type;
    }
}
