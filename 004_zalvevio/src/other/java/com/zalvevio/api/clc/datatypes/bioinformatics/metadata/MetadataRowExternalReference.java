package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

/**
 * Accessors for one external reference attached to a metadata row, identified by getRowId.
 */
public interface MetadataRowExternalReference {

    long getRowId();
    String getKeyColumnData();
    String getUrl();
    String getName();

    /** Specifies the role of the external reference. */
    String getRole();
    String getType();
    String getSubType();
    String[] getRelativePath();
}
