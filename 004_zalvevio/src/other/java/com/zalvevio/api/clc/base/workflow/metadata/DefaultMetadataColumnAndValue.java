/*
 * Immutable column and value pair that rejects a blank name or a null value in the constructor, so
 * its getters never return either.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;

import org.apache.commons.lang3.StringUtils;

public class DefaultMetadataColumnAndValue implements MetadataColumnAndValue {
    private final String columnName;
    private final MetadataValue columnValue;

    public DefaultMetadataColumnAndValue( String columnName, MetadataValue columnValue ) {
        // A name of only whitespace counts as blank and throws IllegalArgumentException.
        if ( StringUtils.isBlank( columnName ) ) {
            throw new IllegalArgumentException( "The column name cannot be blank" );
        }
        this.columnName = columnName;
        if ( columnValue == null ) {
            throw new IllegalArgumentException( "The column value cannot be blank" );
        }
        this.columnValue = columnValue;
    }

    public DefaultMetadataColumnAndValue( String columnName, String columnValue ) {
        // The string is first wrapped with MetadataValue.stringValue, and then the same checks
        // apply.
        this( columnName, MetadataValue.stringValue( columnValue ) );
    }

    @Override
    public String getColumnName() {
        return columnName;
    }

    @Override
    public MetadataValue getColumnValue() {
        return columnValue;
    }

    @Override
    public String toString() {
        // Produces name=value, with the value part coming from the value's own toString.
        return columnName + "=" + columnValue;
    }
}
