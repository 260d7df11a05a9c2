package com.zalvevio.progene.base.workflow.metadata;

/**
 * Exception thrown if {@link IterateMetadataValueSourceLoader} fails for any reason.
 * @see IterateMetadataValueSourceLoader
 */
public class IterateMetadataValueSourceLoaderException extends RuntimeException {
    /**
     * Unchecked, so naming it in a throws clause only documents the failure.
     */
    private static final long serialVersionUID = 1L;

    public IterateMetadataValueSourceLoaderException(String message, Throwable cause) {
        super(message, cause);
    }

    public IterateMetadataValueSourceLoaderException(String message) {
        super(message);
    }
}
