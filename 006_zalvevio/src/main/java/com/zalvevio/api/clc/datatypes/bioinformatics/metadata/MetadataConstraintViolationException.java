/*
 * An exception extending MetadataException, whose two constructors pass a message, or a message
 * with a cause, to the superclass.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

public class MetadataConstraintViolationException extends MetadataException {
    
    private static final long serialVersionUID = 1L;

    public MetadataConstraintViolationException(String message) {
        super(message);
    }
    
    public MetadataConstraintViolationException(String message, Throwable cause) {
        super(message, cause);
    }
}
