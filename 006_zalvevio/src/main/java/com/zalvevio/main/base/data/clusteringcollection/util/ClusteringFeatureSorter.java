/*
 * Returns a new list of the given features sorted by name through
 * ClusteringFeatureComparator.INSTANCE; the input is copied first, so the caller's collection is
 * not reordered.
 */
package com.zalvevio.main.base.data.clusteringcollection.util;

import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringFeature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Sorts {@link ClusteringFeature ClusteringFeatures}.
 */
public class ClusteringFeatureSorter {
    
    public static List<? extends ClusteringFeature> getSortedFeatures(Collection<? extends ClusteringFeature> features) {
        List<? extends ClusteringFeature> result = new ArrayList<>(features);
        Collections.sort(result, ClusteringFeatureComparator.INSTANCE);
        return result;
    }

}
