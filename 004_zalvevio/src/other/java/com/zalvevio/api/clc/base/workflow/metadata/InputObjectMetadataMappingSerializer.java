/*
 * Converts an input object mapping to a string and back, for storage in a parameter value.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

public interface InputObjectMetadataMappingSerializer {

    String serialize(InputObjectMetadataMapping metadataMapping) throws InputObjectMetadataMappingException;

    InputObjectMetadataMapping deserialize(String string) throws InputObjectMetadataMappingException;
}
