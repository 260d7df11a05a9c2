/*
 * Holds a single column name, set once at construction; the formatter converts it to and from
 * strings.
 */
package com.zalvevio.progene.base.workflow.control.algo;

public class IterateAuxiliaryGroupColumn {
    private final String columnName;

    public IterateAuxiliaryGroupColumn(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return this.columnName;
    }
}
