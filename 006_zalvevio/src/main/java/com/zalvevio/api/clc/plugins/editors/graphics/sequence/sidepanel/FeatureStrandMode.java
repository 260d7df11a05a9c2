/*
 * Strand filters for features, each mode holding an unmodifiable set of the Region.Strand values
 * it lets through.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum FeatureStrandMode {
    NEGATIVE(Region.Strand.MINUS),
    NEGATIVE_AND_UNDEFINED(Region.Strand.MINUS, Region.Strand.UNDEFINED),
    POSITIVE_AND_UNDEFINED(Region.Strand.PLUS, Region.Strand.UNDEFINED),
    /**
     * ALL passes every constant of Region.Strand, so it stays complete if that enum grows.
     */
    ALL(Region.Strand.values());
    public final Set<Region.Strand> strands;

    FeatureStrandMode(Region.Strand... strands) {
        // An EnumSet drops duplicate strands, and an empty argument list would give an empty set.
        Set<Region.Strand> set = EnumSet.noneOf(Region.Strand.class);
        for (Region.Strand s : strands) {
            set.add(s);
        }
        this.strands = Collections.unmodifiableSet(set);
    }
}
