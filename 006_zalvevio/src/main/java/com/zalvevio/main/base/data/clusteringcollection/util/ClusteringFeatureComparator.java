/*
 * Orders clustering features by name with the default-locale Collator, so the order follows locale
 * collation rules instead of raw character codes. INSTANCE is the shared comparator used when
 * sorting features.
 */
package com.zalvevio.main.base.data.clusteringcollection.util;

import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringFeature;

import java.text.Collator;
import java.util.Comparator;

/**
 * A comparator for {@link ClusteringFeature ClusteringFeatures}.
 */
public class ClusteringFeatureComparator implements Comparator<ClusteringFeature> {
    
    public static final Comparator<ClusteringFeature> INSTANCE = new ClusteringFeatureComparator();
    
    private final Collator collator = Collator.getInstance();

    @Override
    public int compare(ClusteringFeature o1, ClusteringFeature o2) {
        return collator.compare(o1.getName(), o2.getName());
    }

}
