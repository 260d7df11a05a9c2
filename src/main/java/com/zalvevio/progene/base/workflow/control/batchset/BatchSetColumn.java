/*
 * Wraps a column name so columns compare and hash by name alone; create is the only way to get
 * one, and it refuses a null name.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

/**
 * A named column of a {@link BatchSetTable}. Columns with the same name are equal.
 */
public class BatchSetColumn {

    private final String name;

    private BatchSetColumn(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BatchSetColumn)) {
            return false;
        }
        return name.equals(((BatchSetColumn) obj).name);
    }

    @Override
    public String toString() {
        return getName();
    }

    public static BatchSetColumn create(String name) {
        // Checked here because hashCode and equals dereference the name without a null test.
        if (name == null) {
            throw new BatchSetException("The column name cannot be null.");
        }
        return new BatchSetColumn(name);
    }

}
