package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

/**
 * Read-only view of a reference to a table row; every member is an accessor.
 */
public interface MetadataRowExternalReference {

    // Row identifier
    long getRowId();

    // Data of the key column identifying the row
    String getKeyColumnData();

    // A URL that defines a row
    String getUrl();

    // Display name
    String getName();

    // Role
    String getRole();

    // Relative path the row reference is in relation to
    String[] getRelativePath();
}
