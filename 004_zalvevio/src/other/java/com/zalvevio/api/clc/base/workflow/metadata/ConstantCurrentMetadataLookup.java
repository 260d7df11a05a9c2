/*
 * Answers current-metadata queries from a fixed collection of column and value entries, created
 * through the two of factories; the factory taking a source reads that source's entries once, when
 * it is called.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ConstantCurrentMetadataLookup implements CurrentMetadataLookup {
    private final Collection<MetadataColumnAndValue> entries;

    private ConstantCurrentMetadataLookup( Collection<MetadataColumnAndValue> entries ) {
        this.entries = entries;
    }

    @Override
    public List<String> getColumnNames() {
        // Names come back in the collection's iteration order, repeats included.
        final List<String> result = new ArrayList<>( entries.size() );
        for ( final MetadataColumnAndValue entry : entries ) {
            result.add( entry.getColumnName() );
        }
        return result;
    }

    @Override
    public MetadataValue getValue( String columnName ) throws CurrentMetadataLookupException {
        // Linear scan in which the first entry with a matching name wins; a null columnName throws
        // NullPointerException here.
        for ( final MetadataColumnAndValue entry : entries ) {
            if ( columnName.equals( entry.getColumnName() ) ) {
                return entry.getColumnValue();
            }
        }
        // The message lists the available columns so a wrong name can be spotted.
        throw new CurrentMetadataLookupException( "No such column " + columnName + "; have " + getColumnNames() );
    }

    /** Create a current metadata lookup which will return whatever metadata is given to it */
    public static CurrentMetadataLookup of( Collection<MetadataColumnAndValue> entries ) {
        return new ConstantCurrentMetadataLookup( entries );
    }

    /**
     * Create a current metadata lookup which will return whatever metadata is contained within
     * the WorkflowResultConstantMetadataSource
     */
    public static CurrentMetadataLookup of( WorkflowResultConstantMetadataSource source ) {
        return of( source.getConstantMetadataEntries() );
    }
}
