package com.zalvevio.api.clc.persistence.memory;

/**
 * Unchecked, so the memory model's unsupported operations need no throws clause.
 */
public class UnsupportedMemoryPersistenceModelOperationException extends UnsupportedOperationException {

    private static final long serialVersionUID = -2402652354266325956L;

    /**
     * Creates a new exception object with the given text explaining what operation was not supported.
     *
     * @param message A text explaining what operation was not supported.
     */
    public UnsupportedMemoryPersistenceModelOperationException(String message) {
        super(message);
    }

    /**
     * Creates a new exception object indicating that the given operation is not supported.
     *
     * @param operationName Name of the operation that is being attempted.
     * @return The new exception object.
     */
    public static UnsupportedMemoryPersistenceModelOperationException operation(String operationName) {
        // For example, operation("addListener") gives "addListener is not supported in the memory
        // persistence model".
        return new UnsupportedMemoryPersistenceModelOperationException(operationName + " is not supported in the memory persistence model");
    }
}
