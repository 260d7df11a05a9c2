package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.clc.base.workflow.control.iterateunit.AuxiliaryGroupings;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Auxiliary groupings backed by an insertion-ordered map from column to group name, with equality
 * and hashing taken from that map alone.
 */
public class MapAuxiliaryGroupings implements AuxiliaryGroupings {
    private final LinkedHashMap<String,String> values;

    public MapAuxiliaryGroupings(Map<String, String> values) {
        // A LinkedHashMap argument is kept as is, so later changes by the caller show through; any
        // other map is copied, fixing column order at its iteration order at that moment.
        if (values instanceof LinkedHashMap) {
            this.values = (LinkedHashMap<String, String>) values;
        } else {
            this.values = new LinkedHashMap<>(values);
        }
    }

    @Override
    public Collection<String> getColumns() {
        return values.keySet();
    }

    @Override
    public String getAuxiliaryGroupName(String column) throws IllegalArgumentException {
        // Checks presence rather than null, so a column mapped to null returns null, while an
        // absent column throws and lists the known columns.
        if (! values.containsKey(column)) {
            throw new IllegalArgumentException("No such column " + column + "; had " + getColumns());
        }

        return values.get(column);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MapAuxiliaryGroupings) {
            MapAuxiliaryGroupings that = (MapAuxiliaryGroupings) obj;

            return values.equals(that.values);

        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
