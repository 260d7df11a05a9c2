/*
 * Shared text fragments for the metadata loader's error messages, naming each kind of source list
 * plus the type-mismatch and missing-context failures.
 */
package com.zalvevio.progene.base.workflow.metadata;

public class MetadataMessages {

    public static final String SOURCES_LABEL = "metadata sources";
    public static final String TABLE_OBJECTS_LABEL = "metadata table objects";
    public static final String FILES_LABEL = "metadata files";
    public static final String EMBEDDED_LABEL = "embedded metadata strings";
    public static final String NOT_INSTANCE_OF = " is not an instance of ";
    public static final String NO_CONTEXT_MESSAGE = "No application context. Metadata table objects were not expected but got one.";

}
