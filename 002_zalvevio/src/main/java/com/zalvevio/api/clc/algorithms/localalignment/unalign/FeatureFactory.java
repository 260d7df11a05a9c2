/*
 * Builds a Feature for a trimmed Region, and picks how trim regions at sequence ends are bounded.
 */
package com.zalvevio.api.clc.algorithms.localalignment.unalign;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public interface FeatureFactory {

    Feature createFeature(Region region);

    /**
     * Realigner stretches a region to its child alignment's separator under FROM_SEQUENCE_END.
     */
    enum TrimRegionAtSequenceEndStrategy {
        FROM_SEQUENCE_END,
        FROM_TRIM_START
    }

    TrimRegionAtSequenceEndStrategy getTrimAtSequenceEndStrategy();
}
