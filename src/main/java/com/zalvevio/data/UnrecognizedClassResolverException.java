package com.zalvevio.data;

/**
 * Thrown when no Resolvable or Replacer is registered for a value class.
 */
public class UnrecognizedClassResolverException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Class<?> unrecognizedClass;

    public UnrecognizedClassResolverException(String message, Class<?> unrecognizedClass) {
        super(message);
        this.unrecognizedClass = unrecognizedClass;
    }

    /**
     * @return the value class that nothing is registered for.
     */
    public Class<?> getUnrecognizedClass() {
        return unrecognizedClass;
    }
}
