package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.clc.base.workflow.control.iterateunit.AuxiliaryGroupingsWithAmbiguous;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Auxiliary groupings that also carry the set of column names reported as ambiguous.
 */
public class MapAuxiliaryGroupingsWithAmbiguous
        extends MapAuxiliaryGroupings
        implements AuxiliaryGroupingsWithAmbiguous {

    private final Set<String> ambiguousColumnNames;

    public MapAuxiliaryGroupingsWithAmbiguous(Map<String, String> values, Set<String> ambiguousColumnNames) {
        super(values);

        // The set is stored as given and not checked against the columns; the inherited equals and
        // hashCode ignore it.
        this.ambiguousColumnNames = ambiguousColumnNames;
    }

    @Override
    public Collection<String> getAmbiguousColumnNames() {
        return ambiguousColumnNames;
    }
}
