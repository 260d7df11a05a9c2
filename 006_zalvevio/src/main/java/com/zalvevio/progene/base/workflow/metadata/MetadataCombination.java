package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;

import java.util.Collection;
import java.util.Map;

/**
 * A combination of metadata as a mapping of column names to values.
 * Equality and hash codes are defined as that of the underlying map.
 */
class MetadataCombination {
    /**
     * The map is stored as given, not copied. Changing it after construction changes equality and
     * hash code, so it must not change while the combination is a hash key.
     */
    private final Map<String, MetadataValue> nameToValue;

    public MetadataCombination(Map<String, MetadataValue> nameToValue) {
        this.nameToValue = nameToValue;
    }

    public Collection<String> getColumnNames() {
        return nameToValue.keySet();
    }

    public MetadataValue getValue(String columnName) {
        return nameToValue.get(columnName);
    }

    @Override
    public int hashCode() {
        return nameToValue.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MetadataCombination) {
            MetadataCombination that = (MetadataCombination) obj;
            // Map equality ignores column order: two combinations are equal when they map the same
            // names to equal values.
            return this.nameToValue.equals(that.nameToValue);
        }
        return false;
    }

    @Override
    public String toString() {
        return nameToValue.toString();
    }
}
