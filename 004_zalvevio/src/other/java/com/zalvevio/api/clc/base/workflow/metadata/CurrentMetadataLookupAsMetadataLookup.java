/*
 * Lets a current-metadata lookup be used where a MetadataLookup is expected. The object argument
 * does not select values and appears only in exception messages, so every object gets the same
 * current values. Column names are read straight from the wrapped lookup.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.NoMetadataForColumnException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.NoMetadataForObjectException;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;
import java.util.List;

/**
 * An adapter of a CurrentMetadataLookup to a MetadataLookup.
 */
public class CurrentMetadataLookupAsMetadataLookup implements MetadataLookup {
    private final CurrentMetadataLookup currentMetadataLookup;

    public CurrentMetadataLookupAsMetadataLookup( CurrentMetadataLookup currentMetadataLookup ) {
        this.currentMetadataLookup = currentMetadataLookup;
    }

    @Override
    public List<String> getColumnNames() throws MetadataLookupException {
        return currentMetadataLookup.getColumnNames();
    }

    @Override
    public MetadataValue getValueOrFail( ClcObject forObject, String columnName ) throws NoMetadataForObjectException, NoMetadataForColumnException, MetadataLookupException {
        // Checking the names first turns a missing column into NoMetadataForColumnException rather
        // than the wrapped lookup's own exception.
        final Collection<String> currentColumnNames = currentMetadataLookup.getColumnNames();
        if ( !currentColumnNames.contains( columnName ) ) {
            throw new NoMetadataForColumnException( forObject, columnName );
        }

        try {
            return currentMetadataLookup.getValue( columnName );

        } catch ( CurrentMetadataLookupException ex ) {
            throw new MetadataLookupException( "Failed to look up " + columnName + " for " + forObject.getName(), ex );
        }
    }

}
