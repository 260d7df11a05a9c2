package com.zalvevio.api.clc.base.workflow.metadata;

/**
 * An {@link Exception} thrown if something goes wrong when building or serializing an {@link InputObjectMetadataMapping}.
 * @see InputObjectMetadataMappingBuilder
 */
public class InputObjectMetadataMappingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InputObjectMetadataMappingException(String message, Throwable cause) {
        super(message, cause);
    }

    public InputObjectMetadataMappingException(String message) {
        super(message);
    }

    /**
     * Wraps a cause without a message of its own. Being unchecked, the throws clauses on builder
     * and serializer methods only document it.
     */
    public InputObjectMetadataMappingException(Throwable cause) {
        super(cause);
    }

}
