/*
 * Immutable column-value pair whose constructor rejects a blank column name and a null value with
 * IllegalArgumentException.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;

import org.apache.commons.lang3.StringUtils;

public class DefaultMetadataColumnAndValue implements MetadataColumnAndValue {

    private final String columnName;
    private final MetadataValue columnValue;

    public DefaultMetadataColumnAndValue(String columnName, MetadataValue columnValue) {
        // Blank covers null, empty and whitespace-only names.
        if (StringUtils.isBlank(columnName)) {
            throw new IllegalArgumentException("The column name cannot be blank");
        }
        this.columnName = columnName;
        // Checked after the name, so a pair with both a blank name and a null value reports the
        // name.
        if (columnValue == null) {
            throw new IllegalArgumentException("The column value cannot be blank");
        }
        this.columnValue = columnValue;
    }

    public DefaultMetadataColumnAndValue(String columnName, String stringValue) {
        this(columnName, MetadataValue.stringValue(stringValue));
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
        // Prints name=value, using the value's own toString.
        return columnName + "=" + columnValue;
    }

}
