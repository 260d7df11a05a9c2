package com.zalvevio.data;

import java.io.ObjectStreamException;

/**
 * Thrown while restoring an object when the value object read does not hold what is expected.
 */
public class DataStreamException extends ObjectStreamException {

    private static final long serialVersionUID = 1L;

    public DataStreamException(String message) {
        super(message);
    }
}
