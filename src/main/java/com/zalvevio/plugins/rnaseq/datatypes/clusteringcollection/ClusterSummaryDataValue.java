package com.zalvevio.plugins.rnaseq.datatypes.clusteringcollection;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of ClusterSummaryData: its writeReplace fills these fields and its REPLACER rebuilds it from them.
 */
public class ClusterSummaryDataValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int clusteringGroupIndex;
    public int clusterIndex;
    public int featureCount;
}
