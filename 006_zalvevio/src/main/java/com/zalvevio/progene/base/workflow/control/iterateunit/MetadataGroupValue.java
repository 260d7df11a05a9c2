/*
 * Group value naming one metadata column and one of its values, and both are required.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

/**
 * Represents a particular column's particular value.
 */
public class MetadataGroupValue extends AbstractGroupValue {
    private final String columnName;
    private final String columnValue;

    public MetadataGroupValue(String columnName, String columnValue) {
        // A null column or value is rejected with IllegalArgumentException, while empty strings
        // are accepted.
        if (columnName == null) {
            throw new IllegalArgumentException("The column cannot be null");
        }

        if (columnValue == null) {
            throw new IllegalArgumentException("The value cannot be null");
        }

        this.columnName = columnName;
        this.columnValue = columnValue;
    }

    @Override
    public String getColumnName() {
        return columnName;
    }

    @Override
    public String getValue() {
        return columnValue;
    }
}
