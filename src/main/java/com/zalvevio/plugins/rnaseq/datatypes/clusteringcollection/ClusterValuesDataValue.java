package com.zalvevio.plugins.rnaseq.datatypes.clusteringcollection;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of ClusterValuesData: its writeReplace fills these fields and its REPLACER rebuilds it from them.
 */
public class ClusterValuesDataValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public double[][] values;
}
