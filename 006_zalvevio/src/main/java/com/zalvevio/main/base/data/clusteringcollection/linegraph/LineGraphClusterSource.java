package com.zalvevio.main.base.data.clusteringcollection.linegraph;

import com.zalvevio.api.main.base.data.clusteringcollection.Cluster;

/**
 * The source of clusters to be displayed in a line graph. Contains a "main" and optional second cluster to show. If
 * there are two clusters involved, only features that exist in both clusters will be visualized.
 */
public interface LineGraphClusterSource {
    /**
     * Returns the current "base" cluster to base visualization on.
     *
     * @return main cluster or {@code null} if nothing selected
     */
    Cluster getCluster();

    /**
     * Returns the current "compare to" cluster to base visualization on or {@code null}. Only features existing in both
     * clusters are visualized.
     *
     * @return optional cluster to compare to, or {@code null} if only the "main" cluster provides data
     */
    Cluster getCompareToCluster();
}
