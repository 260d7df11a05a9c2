package com.zalvevio.plugins.rnaseq.datatypes.clusteringcollection;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of ClusteringGroupData: its writeReplace fills these fields and its REPLACER rebuilds it from them.
 */
public class ClusteringGroupDataValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String name;
    public int[] valueDomainItemIndices;
    public int clusterCount;
}
