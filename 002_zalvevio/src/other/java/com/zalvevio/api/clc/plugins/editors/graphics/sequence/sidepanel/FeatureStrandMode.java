/*
 * Names which strands of features are selected. Each constant holds an unmodifiable EnumSet of
 * Region.Strand values, and ALL takes Region.Strand.values(), so it covers every strand constant.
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
    ALL(Region.Strand.values());
    
    public final Set<Region.Strand> strands;
    
    private FeatureStrandMode(Region.Strand... strands) {
        // EnumSet keeps the strands in their declaration order and drops duplicates.
        Set<Region.Strand> set = EnumSet.noneOf(Region.Strand.class);
        for (Region.Strand strand : strands) {
            set.add(strand);
        }
        
        this.strands = Collections.unmodifiableSet(set);
    }
    
}
