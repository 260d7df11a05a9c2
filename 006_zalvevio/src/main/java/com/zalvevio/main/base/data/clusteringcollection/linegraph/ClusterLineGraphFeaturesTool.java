package com.zalvevio.main.base.data.clusteringcollection.linegraph;

import com.zalvevio.api.main.base.data.clusteringcollection.Cluster;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringFeature;
import com.zalvevio.main.base.data.clusteringcollection.util.ClusteringFeatureSorter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Static methods for helping compute which features to visualize.
 */
public class ClusterLineGraphFeaturesTool {
    /**
     * Returns a list of the features to visualize given a cluster line graph source. Will return an empty list if
     * {@link LineGraphClusterSource#getCluster()} returns {@code null}.
     * 
     * @param source a cluster line graph source
     * @return list of features
     * @throws NullPointerException if {@code source} is {@code null}
     */
    public static List<? extends ClusteringFeature> getFeatures(LineGraphClusterSource source) {
        // Without a main cluster there is nothing to show, so the compare-to cluster is not
        // consulted at all.
        Cluster cluster = source.getCluster();
        if (cluster == null) {
            // The shared immutable empty list is returned, so callers must not add to it.
            return Collections.emptyList();
        }
        List<? extends ClusteringFeature> featuresInCluster = cluster.getFeaturesInCluster();
        // The sorted order of the main cluster's features is the order of the result in both
        // branches below.
        List<? extends ClusteringFeature> sorted = ClusteringFeatureSorter.getSortedFeatures(featuresInCluster);
        Cluster compareToCluster = source.getCompareToCluster();
        if (compareToCluster == null) {
            // Only features in main cluster is visible
            return sorted;
        }
        // Only features in both clusters are visible. Preserve order of first.
        Set<ClusteringFeature> intersection = new LinkedHashSet<>(sorted);
        List<? extends ClusteringFeature> compareToFeatures = compareToCluster.getFeaturesInCluster();
        // The LinkedHashSet keeps the sorted main order while retainAll drops features the
        // compare-to cluster lacks; main [a, b, c] against compare-to [c, a] gives [a, c].
        intersection.retainAll(compareToFeatures);
        return new ArrayList<>(intersection);
    }
}
