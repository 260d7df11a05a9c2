/*
 * Message constants for Iterate metadata value loader errors: the four NOT_ENOUGH values name
 * kinds of metadata source, one is a type-mismatch phrase, and NO_APPLICATION_CONTEXT is a
 * complete message.
 */
package com.zalvevio.progene.base.workflow.metadata;

/**
 * Contains error messages for the Iterate Metadata value loader.
 */  
public class IterateMetadataValueLoaderErrors {
    public static final String NOT_ENOUGH_METADATA_SOURCES_SUBSTRING = "metadata sources";
    public static final String NOT_ENOUGH_METADATA_TABLE_OBJECTS_SUBSTRING = "metadata table objects";
    public static final String NOT_ENOUGH_METADATA_FILES_SUBSTRING = "metadata files";
    public static final String NOT_ENOUGH_METADATA_EMBEDDED_SUBSTRING = "embedded metadata strings";
    public static final String NOT_SUPPORTED_TYPE_SUBSTRING = " is not an instance of ";
    public static final String NO_APPLICATION_CONTEXT = "No application context. Metadata table objects were not " +
            "expected but got one.";
}
