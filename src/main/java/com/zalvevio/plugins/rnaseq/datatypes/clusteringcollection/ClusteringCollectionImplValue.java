/*
 * Holds the serializable fields of a clustering collection: four captions or property names, the
 * global minimum and maximum on the y axis, and seven lazily loaded lists. Each list is saved as a
 * pair, a unique id string and an int id, with both fields of a pair named after the same list.
 */
package com.zalvevio.plugins.rnaseq.datatypes.clusteringcollection;

import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Saved state of ClusteringCollectionImpl: the captions and range, and the ids of its lazily loaded lists; its REPLACER rebuilds it from them.
 */
public class ClusteringCollectionImplValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public String featuresCaption;
    public String clusteringGroupProperty;
    public String valuesDomainGroupProperty;
    public String seriesValueCaption;
    /**
     * The y range is saved here as two plain doubles, separate from the lists.
     */
    public double globalMinY;
    public double globalMaxY;
    /**
     * The unique id and int id of each list are written and read together; both fields of a pair
     * are needed to refer to one list.
     */
    public String featureDatasUniqueId;
    public int featureDatasId;
    public String clusteringGroupDatasUniqueId;
    public int clusteringGroupDatasId;
    public String valueDomainItemDatasUniqueId;
    public int valueDomainItemDatasId;
    public String clusterSummaryDatasUniqueId;
    public int clusterSummaryDatasId;
    public String clusterFeatureDatasUniqueId;
    public int clusterFeatureDatasId;
    public String clusterAggregatedValuesDatasUniqueId;
    public int clusterAggregatedValuesDatasId;
    public String clusterValuesDatasUniqueId;
    public int clusterValuesDatasId;
}
