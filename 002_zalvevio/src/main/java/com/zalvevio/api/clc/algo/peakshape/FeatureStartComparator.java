/*
 * Orders features ascending by the minimum coordinate of their region's first position, so
 * features that start earlier sort first.
 */
package com.zalvevio.api.clc.algo.peakshape;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Comparator;

final class FeatureStartComparator implements Comparator<Feature> {

    @Override
    public int compare(Feature a, Feature b) {
        return a.getRegion().getFirstPos().getMin() - b.getRegion().getFirstPos().getMin();
    }

}
