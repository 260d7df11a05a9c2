package com.zalvevio.main.base.data.clusteringcollection.sankey;

import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElement;
import com.zalvevio.api.main.base.data.clusteringcollection.Cluster;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusterValueDomainItem;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringCollection;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringFeature;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.ToDoubleFunction;

/**
 * A cluster element in a clustering group.
 */
public class ClusterSankeyPlotElement implements SankeyPlotElement {
    private final ClusteringCollection clustering;
    private final ClusteringGroup clusteringGroup;
    private final int clusterIndex;
    private final Cluster cluster;
    /**
     * Built lazily on the first getFeaturesSet call and never rebuilt afterwards.
     */
    private Set<ClusteringFeature> featuresSet;
    private final Map<ClusteringFeature, double[]> featureToRelativeValues = new HashMap<>();
    private double[] aggregatedRelativeValues;

    /**
     * Cache of the number of features in common with other elements.
     */
    private final Map<ClusterSankeyPlotElement, Integer> elementToCommonFeatureCount = Collections
            .synchronizedMap(new HashMap<>());

    /**
     * Creates a new cluster Sankey plot element with the given properties.
     *
     * @param clustering    containing clustering instance to be used for global min and max property
     * @param clusteringGroup containing clustering group to be used for domain items in group and equality
     * @param clusterIndex  index of cluster to be used for equality
     * @param cluster       the cluster itself
     */
    public ClusterSankeyPlotElement(ClusteringCollection clustering, ClusteringGroup clusteringGroup, int clusterIndex,
            Cluster cluster) {
        this.clustering = clustering;
        this.clusteringGroup = clusteringGroup;
        this.clusterIndex = clusterIndex;
        this.cluster = cluster;
    }

    public int getFeatureCount() {
        return cluster.getFeatureInClusterCount();
    }

    /**
     * Returns the features in the cluster.
     */
    public Collection<? extends ClusteringFeature> getFeatures() {
        return cluster.getFeaturesInCluster();
    }

    /**
     * Returns the features set of the cluster. This is NOT marked as unmodifiable. External code should NOT modify the
     * returned set.
     */
    public Set<? extends ClusteringFeature> getFeaturesSet() {
        if (featuresSet == null) {
            // Copying into a set collapses duplicate features and makes containment checks cheap.
            featuresSet = new HashSet<>(cluster.getFeaturesInCluster());
        }
        return featuresSet;
    }

    /**
     * Returns true if feature contained in this cluster.
     *
     * @param feature to check for containment
     * @return true if contained
     */
    public boolean hasFeature(ClusteringFeature feature) {
        return getFeaturesSet().contains(feature);
    }

    /**
     * Counts the features of that which are in this cluster, caching the result per other element.
     * Each side keeps its own cache, and the cache key uses equals, which is based on group and
     * cluster index.
     */
    public int getFeatureCountCommonWith(ClusterSankeyPlotElement that) {
        Integer commonFeatureCount = elementToCommonFeatureCount.get(that);
        if (commonFeatureCount == null) {
            int count = 0;
            Set<? extends ClusteringFeature> asSet = getFeaturesSet();
            Collection<? extends ClusteringFeature> thatFeatures = that.getFeatures();
            for (ClusteringFeature thatFeature : thatFeatures) {
                if (asSet.contains(thatFeature)) {
                    count++;
                }
            }
            commonFeatureCount = count;
            elementToCommonFeatureCount.put(that, commonFeatureCount);
        }
        return commonFeatureCount.intValue();
    }

    public boolean hasFeaturesInCommonWith(ClusterSankeyPlotElement that) {
        return getFeatureCountCommonWith(that) > 0;
    }

    /**
     * Returns the features contained in both this cluster and the given cluster.
     */
    public Collection<? extends ClusteringFeature> getFeaturesCommonWith(ClusterSankeyPlotElement that) {
        // The result follows the order of that's feature list and is not cached.
        Collection<ClusteringFeature> result = new ArrayList<>();
        Set<? extends ClusteringFeature> asSet = getFeaturesSet();
        Collection<? extends ClusteringFeature> thatFeatures = that.getFeatures();
        for (ClusteringFeature thatFeature : thatFeatures) {
            if (asSet.contains(thatFeature)) {
                result.add(thatFeature);
            }
        }
        return result;
    }

    public double[] getAggregatedRelativeValues() {
        if (aggregatedRelativeValues == null) {
            // Computed once from the cluster average of each domain item, scaled the same way as
            // per-feature values.
            aggregatedRelativeValues = createRelativeValues(group -> cluster.getAverageValue(group));
        }
        return aggregatedRelativeValues;
    }

    public double[] getRelativeValues(ClusteringFeature feature) {
        double[] relativeValues = featureToRelativeValues.get(feature);
        if (relativeValues == null) {
            relativeValues = createRelativeValues(group -> cluster.getValue(group, feature));
            featureToRelativeValues.put(feature, relativeValues);
        }
        return relativeValues;
    }

    public Cluster getCluster() {
        return cluster;
    }

    /**
     * Scales each value into [0, 1] using the global min and max of the whole collection, so
     * values from different groups are comparable. With min 2, max 10 and value 6 the result is
     * 0.5. Unset values become NaN, and when max does not exceed min every set value becomes 0.5.
     */
    private double[] createRelativeValues(ToDoubleFunction<ClusterValueDomainItem> valueFunction) {
        List<? extends ClusterValueDomainItem> domainItems = clusteringGroup.getValueDomainItemsInGroup();
        double minValue = clustering.getGlobalMinValue();
        double maxValue = clustering.getGlobalMaxValue();
        double[] result = new double[domainItems.size()];
        for (int i = 0; i < domainItems.size(); i++) {
            ClusterValueDomainItem domainItem = domainItems.get(i);
            double value = valueFunction.applyAsDouble(domainItem);
            if (Cluster.isValueNotSet(value)) {
                // NaN is used for undefined values
                result[i] = Double.NaN;
            } else {
                double relativeValue;
                if (maxValue > minValue) {
                    relativeValue = (value - minValue) / (maxValue - minValue);
                } else {
                    // All values are equal, they have the same relative value
                    relativeValue = 0.5;
                }
                result[i] = relativeValue;
            }
        }
        return result;
    }

    @Override
    public String getCaption() {
        return cluster.getName();
    }

    @Override
    public int hashCode() {
        // Hash and equality use only the group and cluster index, not the cluster or collection,
        // and must stay in step.
        return Objects.hash(clusteringGroup, clusterIndex);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ClusterSankeyPlotElement) {
            ClusterSankeyPlotElement that = (ClusterSankeyPlotElement) obj;
            return clusteringGroup.equals(that.clusteringGroup) && clusterIndex == that.clusterIndex;
        }
        return false;
    }

    @Override
    public String toString() {
        return clusteringGroup + " cluster " + cluster;
    }
}
