package com.zalvevio.api.clc.base.workflow.metadata;

/**
 * Converts an {@link InputObjectMetadataMapping} to and from a string representation.
 */
public interface InputObjectMetadataMappingSerializer {

    /**
     * Creates a serialized representation of the given mapping.
     */
    String serialize(InputObjectMetadataMapping instance) throws InputObjectMetadataMappingException;

    /**
     * Reverses serialize and fails with InputObjectMetadataMappingException on input it cannot
     * read.
     */
    InputObjectMetadataMapping deserialize(String serialized) throws InputObjectMetadataMappingException;
    
    /**
     * Does nothing at run time. Its body only records that empty-string metadata values are not
     * set.
     */
    static void assertSkipEmptyCells() {
        /*
         * Marks that metadata values given as an empty string are not set as a value.
         */
    }
}
