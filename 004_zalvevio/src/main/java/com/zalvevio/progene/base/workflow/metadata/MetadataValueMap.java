/*
 * Wraps a map from key to metadata value. Equality, hash code and text all come from the wrapped
 * map, so two wrappers over equal maps are equal and hash alike, which lets them act as map keys
 * or set members.
 */
package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;

import java.util.Collection;
import java.util.Map;

class MetadataValueMap {

    private final Map<String, MetadataValue> values;

    public MetadataValueMap(Map<String, MetadataValue> values) {
        this.values = values;
    }

    public Collection<String> keys() {
        // Returns the map's key-set view, so later changes to the wrapped map show through.
        return values.keySet();
    }

    public MetadataValue getValue(String key) {
        return values.get(key);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MetadataValueMap) {
            MetadataValueMap that = (MetadataValueMap) obj;
            return values.equals(that.values);
        } else
            return false;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
