package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;

import java.util.List;

/**
 * <p>An interface for getting column names from the <b>current</b> state of metadata. This includes
 * metadata, which parent workflows may have added.</p>
 */
public interface CurrentMetadataLookup {
    /** Get the names of the current columns */
    List<String> getColumnNames();

    /**
     * Get the value for a single column for the current state
     * @param columnName The column to get value for
     * @return The value for a single column for the current state
     */
    MetadataValue getValue( String columnName ) throws CurrentMetadataLookupException;
}
