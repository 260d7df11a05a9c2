package com.zalvevio.api.clc.base.taxonomy;

/**
 * Taxonomy parse exception.
 */
public class TaxonomyParseException extends  RuntimeException {

    /**
     * Being a RuntimeException, this does not force callers of parse or normalize to catch it. The
     * fixed serial id keeps serialized forms compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new {@link TaxonomyParseException} with the specified detail message
     * and cause.
     * <p>Note that the detail message associated with {@code cause} is <i>not</i>
     * automatically incorporated into this exception's detail message.
     *
     * @param message the detail message (which is saved for later retrieval by
     *                the {@link #getMessage()} method).
     * @param cause   the cause (which is saved for later retrieval by the
     *                {@link #getCause()} method).  (A {@code null} value is permitted,
     *                and indicates that the cause is nonexistent or unknown.)
     */
    public TaxonomyParseException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new {@link TaxonomyParseException} with the specified detail message.  The
     * cause is not initialized, and may be subsequently initialized by a
     * call to {@link #initCause}.
     *
     * @param message the detail message. The detail message is saved for
     *                later retrieval by the {@link #getMessage()} method.
     */
    public TaxonomyParseException(String message) {
        super(message);
    }

    /**
     * Constructs a new {@link TaxonomyParseException} with the specified cause and a
     * detail message of {@code (cause==null ? null : cause.toString())}
     * (which typically contains the class and detail message of {@code cause}).
     * This constructor is useful for exceptions that are little more than
     * wrappers for other throwables.
     *
     * @param cause the cause (which is saved for later retrieval by the
     *              {@link #getCause()} method).  (A {@code null} value is permitted,
     *              and indicates that the cause is nonexistent or unknown.)
     */
    public TaxonomyParseException(Throwable cause) {
        // The message is taken from cause.toString(), so getMessage() includes the cause's class
        // name.
        super(cause);
    }
}
