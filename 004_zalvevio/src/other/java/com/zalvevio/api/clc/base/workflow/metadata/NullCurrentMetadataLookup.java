/*
 * Stands in when no metadata is available: it reports no column names and throws
 * CurrentMetadataLookupException for every value lookup.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;

import java.util.Collections;
import java.util.List;

public class NullCurrentMetadataLookup implements CurrentMetadataLookup {

    public static final CurrentMetadataLookup NULL_INSTANCE = new NullCurrentMetadataLookup();

    @Override
    public List<String> getColumnNames() throws CurrentMetadataLookupException {
        return Collections.emptyList();
    }

    @Override
    public MetadataValue getValue(String columnName) throws CurrentMetadataLookupException {
        // A caller that looks up only the names from getColumnNames never gets here, because that
        // list is always empty.
        throw new CurrentMetadataLookupException("No metadata is available; got queried for "+columnName);
    }

}
