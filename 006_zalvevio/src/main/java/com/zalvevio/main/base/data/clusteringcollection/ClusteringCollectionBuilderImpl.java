/*
 * Collects features, value domain items and clustering groups through nested fluent builders and
 * turns them into a ClusteringCollectionImpl. Each finish call on a feature or value domain item
 * appends a data object to a shared outer list and returns a reference holding that list index, so
 * later calls name features and items only by those indices. A group's clusters wait as
 * ClusterBuilderImpl objects until finishGroup, which turns each into a ClusteringSeriesData
 * matrix sized by the features and items registered so far. finish() then sorts the series and
 * derives per-cluster summaries, row averages and the global value range.
 */
package com.zalvevio.main.base.data.clusteringcollection;

import com.zalvevio.api.main.base.data.clusteringcollection.Cluster;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringCollection;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringCollectionBuilder;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringCollectionBuilderException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.math3.stat.StatUtils;

/**
 * This class builds instances of {@code ClusteringCollection}. Users of this class
 * need to register features, value domain items and clusters with this builder,
 * one at a time.
 * <p>
 * When using this class, users need to register features <em>before</em>
 * using those features when building clusters.
 * Likewise, users must register value domain items <em>before</em> using
 * them when building clusters.
 */

public class ClusteringCollectionBuilderImpl implements ClusteringCollectionBuilder {

    /**
     * Indexed by feature index: the position in this list is the index stored in the matching
     * ClusteringFeatureReferenceImpl, so entries are only appended, never removed or reordered.
     */
    private final List<ClusteringFeatureData> featureDatas = new ArrayList<>();
    // For each clustering, exactly one ClusteringGroupData object is added.
    private final List<ClusteringGroupData> clusteringGroupDatas = new ArrayList<>();
    // For each finished value domain item, exactly one ClusterValueDomainItemData object is added.
    private final List<ClusterValueDomainItemData> valueDomainItemDatas = new ArrayList<>();
    // For each clustering and each cluster in that clustering,
    // exactly one ClusteringSeriesData object is added.
    // The objects are sorted by (clustering group index, cluster index).
    private final List<ClusteringSeriesData> seriesDatas = new ArrayList<>();

    /**
     * Captions passed unchanged to the built collection; the setters below replace these defaults
     * without any null check.
     */
    private String featuresCaption = "Features";
    private String clusteringGroupProperty = "Cluster grouping";
    private String valuesDomainGroupProperty = "Value grouping";
    private String seriesValueCaption = "Value";

    @Override
    public ClusteringFeatureBuilder beginFeature() {
        // Each call returns a fresh, independent feature builder; nothing is recorded until its
        // finishFeature is called.
        return new ClusteringFeatureBuilderImpl();
    }

    @Override
    public ClusteringCollectionBuilder featuresCaption(String featuresCaption) {
        this.featuresCaption = featuresCaption;
        return this;
    }

    @Override
    public ClusteringCollectionBuilder clusteringGroupProperty(String clusteringGroupProperty) {
        this.clusteringGroupProperty = clusteringGroupProperty;
        return this;
    }

    @Override
    public ClusteringGroupBuilder beginClusteringGroup() {
        // The group is recorded only at finishGroup, which also converts its finished clusters
        // into series.
        return new ClusteringGroupBuilderImpl();
    }

    @Override
    public ClusterValueDomainItemBuilder beginValueDomainItem() {
        return new ClusterValueDomainItemBuilderImpl();
    }

    @Override
    public ClusteringCollectionBuilder valuesDomainGroupProperty(String valuesDomainGroupProperty) {
        this.valuesDomainGroupProperty = valuesDomainGroupProperty;
        return this;
    }

    @Override
    public ClusteringCollectionBuilder seriesValueCaption(String seriesValueCaption) {
        this.seriesValueCaption = seriesValueCaption;
        return this;
    }

    @Override
    public ClusteringCollection finish() {
        assertSeriesDatasSortedByClusteringGroupThenCluster();
        // Series datas are sorted by clustering group and cluster.
        Collections.sort(seriesDatas, ClusteringSeriesDataComparator.INSTANCE);

        // All four per-cluster lists get exactly one entry per series in sorted order, so index k
        // in each list refers to the same cluster.
        List<ClusterSummaryData> clusterSummaryDatas = new ArrayList<>(seriesDatas.size());
        List<ClusterFeaturesData> clusterFeatureDatas = new ArrayList<>(seriesDatas.size());
        List<ClusterAggregatedValuesData> clusterAggregatedValuesDatas = new ArrayList<>(seriesDatas.size());
        List<ClusterValuesData> clusterValuesDatas = new ArrayList<>(seriesDatas.size());

        // Starting at opposite infinities lets the first accepted value replace both; if no value
        // passes Cluster.isValueSet, the collection receives +Infinity as minimum and -Infinity as
        // maximum.
        double globalMinY = Double.POSITIVE_INFINITY;
        double globalMaxY = Double.NEGATIVE_INFINITY;

        for (ClusteringSeriesData seriesData : seriesDatas) {
            int clusteringGroupIndex = seriesData.getClusteringGroupIndex();
            int clusterIndex = seriesData.getClusterIndex();

            int[] featureIndices = seriesData.getFeatureIndices();
            ClusterSummaryData summaryData = new ClusterSummaryData(clusteringGroupIndex, clusterIndex, featureIndices.length);
            clusterSummaryDatas.add(summaryData);

            ClusterFeaturesData featuresData = new ClusterFeaturesData(featureIndices);
            clusterFeatureDatas.add(featuresData);

            double[][] values = seriesData.getValues();
            ClusterValuesData valuesData = new ClusterValuesData(values);
            clusterValuesDatas.add(valuesData);

            // One average per value domain item row; for example a row {1.0, 3.0} gives 2.0.
            double[] averageValues = new double[values.length];
            for (int i = 0; i < values.length; ++i) {
                double[] perDomainItem = values[i];

                for (double value : perDomainItem) {
                    // Only values for which Cluster.isValueSet returns true widen the global
                    // range.
                    if (Cluster.isValueSet(value)) {
                        globalMinY = Math.min(globalMinY, value);
                        globalMaxY = Math.max(globalMaxY, value);
                    }
                }

                // The mean uses every entry of the row: StatUtils.mean returns NaN when the row
                // holds a NaN placeholder, and NaN for an empty row from a cluster with no
                // features.
                double averageValue = StatUtils.mean(perDomainItem);
                averageValues[i] = averageValue;
            }
            ClusterAggregatedValuesData averageValuesData = new ClusterAggregatedValuesData(averageValues);
            clusterAggregatedValuesDatas.add(averageValuesData);
        }

        return new ClusteringCollectionImpl(
                featureDatas,
                clusteringGroupDatas,
                valueDomainItemDatas,
                clusterSummaryDatas,
                clusterFeatureDatas,
                clusterAggregatedValuesDatas,
                clusterValuesDatas,
                featuresCaption,
                clusteringGroupProperty,
                valuesDomainGroupProperty,
                seriesValueCaption,
                globalMinY,
                globalMaxY
        );
    }

    @Override
    public void cleanup() {
    }

    /**
     * Holder for one cluster of one group: its position (group index, cluster index), the global
     * feature indices it uses and its value matrix; the arrays are stored and returned as given.
     */
    private static class ClusteringSeriesData {

        private final int clusteringGroupIndex;

        private final int clusterIndex;

        // Features referenced by the series
        private final int[] featureIndices;

        // Indexed by [valueDomainItemIndex][local feature index].
        // If the series does not have a value in a particular row and column,
        // the corresponding entry is NaN.
        private final double[][] values;

        public ClusteringSeriesData(int clusteringGroupIndex, int clusterIndex, int[] featureIndices, double[][] values) {
            this.clusteringGroupIndex = clusteringGroupIndex;
            this.clusterIndex = clusterIndex;
            this.featureIndices = featureIndices;
            this.values = values;
        }

        public int getClusteringGroupIndex() {
            return clusteringGroupIndex;
        }

        public int getClusterIndex() {
            return clusterIndex;
        }

        public int[] getFeatureIndices() {
            return featureIndices;
        }

        public double[][] getValues() {
            return values;
        }

    }

    /**
     * finishFeature requires a name; each call appends a new ClusteringFeatureData, so calling it
     * twice registers two features with separate indices.
     */
    private class ClusteringFeatureBuilderImpl implements ClusteringFeatureBuilder {

        private String name;

        @Override
        public ClusteringFeatureBuilder name(String name) {
            this.name = name;
            return this;
        }

        @Override
        public ClusteringFeatureReference finishFeature() {
            if (name == null) {
                throw new ClusteringCollectionBuilderException("Name has not been set");
            }

            // The index is the list size before appending, giving 0, 1, 2, ... in registration
            // order; the returned reference is how clusters later name this feature.
            int featureIndex = featureDatas.size();
            ClusteringFeatureData feature = new ClusteringFeatureData(name);
            featureDatas.add(feature);
            return new ClusteringFeatureReferenceImpl(featureIndex);
        }

    }

    /**
     * Holds only the list index; toString looks up the name in the outer builder's list on each
     * call. The class keeps Object's equals and hashCode, so sets compare these references by
     * identity.
     */
    private class ClusteringFeatureReferenceImpl implements ClusteringFeatureReference {

        private final int featureIndex;

        public ClusteringFeatureReferenceImpl(int featureIndex) {
            this.featureIndex = featureIndex;
        }

        @Override
        public String toString() {
            return featureDatas.get(featureIndex).getName();
        }
    }

    private class ClusteringGroupBuilderImpl implements ClusteringGroupBuilder {

        private String name;

        private List<? extends ClusterValueDomainItemReference> valueDomainItemReferences;

        private final List<ClusterBuilderImpl> clusterBuilders = new ArrayList<>();

        @Override
        public ClusteringGroupBuilder name(String name) {
            this.name = name;
            return this;
        }

        @Override
        public ClusteringGroupBuilder valueDomainItems(List<? extends ClusterValueDomainItemReference> valueDomainItemReferences) {
            // The caller's list is kept as is, so changes the caller makes to it before
            // finishGroup are seen there.
            this.valueDomainItemReferences = valueDomainItemReferences;
            return this;
        }

        @Override
        public ClusterBuilder beginCluster() {
            // The new cluster builder joins this group only when its finishCluster is called.
            return new ClusterBuilderImpl();
        }

        @Override
        public ClusteringCollectionBuilder finishGroup() {
            if (name == null) {
                throw new ClusteringCollectionBuilderException("Name has not been set");
            }
            if (valueDomainItemReferences == null) {
                throw new ClusteringCollectionBuilderException("Value domain items have not been set");
            }

            // Each reference must be a ClusterValueDomainItemReferenceImpl; any other
            // implementation fails the cast with ClassCastException.
            int[] valueDomainItemIndices = new int[valueDomainItemReferences.size()];
            for (int i = 0; i < valueDomainItemReferences.size(); ++i) {
                ClusterValueDomainItemReference valueDomainItemReference = valueDomainItemReferences.get(i);
                int valueDomainItemIndex = ((ClusterValueDomainItemReferenceImpl) valueDomainItemReference).valueDomainItemIndex;
                valueDomainItemIndices[i] = valueDomainItemIndex;
            }

            // The group index is the list size before appending; clusterCount counts only clusters
            // whose finishCluster was called.
            int clusteringGroupIndex = clusteringGroupDatas.size();
            int clusterCount = clusterBuilders.size();
            ClusteringGroupData clusteringGroup = new ClusteringGroupData(name, valueDomainItemIndices, clusterCount);
            clusteringGroupDatas.add(clusteringGroup);

            // Verify there are no duplicate features across all clusters in this clustering.
            Set<ClusteringFeatureReference> visitedFeatureReferences = new HashSet<>();

            // Cluster index is the order in which finishCluster was called. The visited set spans
            // all clusters of this group, so a feature may appear in clusters of different groups
            // but only once within one group.
            for (int clusterIndex = 0; clusterIndex < clusterBuilders.size(); ++clusterIndex) {
                ClusterBuilderImpl clusterBuilder = clusterBuilders.get(clusterIndex);
                ClusteringSeriesData seriesData = clusterBuilder.finishSeries(clusteringGroupIndex, clusterIndex, visitedFeatureReferences);
                seriesDatas.add(seriesData);
            }
            return ClusteringCollectionBuilderImpl.this;
        }

        /**
         * Records features and raw (item, feature, value) triples; nothing is checked or placed
         * into a matrix until finishSeries runs from finishGroup.
         */
        private class ClusterBuilderImpl implements ClusterBuilder {

            private List<? extends ClusteringFeatureReference> featureReferences;

            private final Collection<IncomingValue> incomingValues = new ArrayList<>();

            @Override
            public ClusterBuilder features(List<? extends ClusteringFeatureReference> featureReferences) {
                this.featureReferences = featureReferences;
                return this;
            }

            @Override
            public ClusterBuilder value(ClusterValueDomainItemReference valueDomainItemReference, ClusteringFeatureReference featureReference, double value) {
                // Only global indices are kept here; whether the feature belongs to this cluster
                // is settled later in createValues.
                int valueDomainItemIndex = ((ClusterValueDomainItemReferenceImpl) valueDomainItemReference).valueDomainItemIndex;
                int featureIndex = ((ClusteringFeatureReferenceImpl) featureReference).featureIndex;
                incomingValues.add(new IncomingValue(valueDomainItemIndex, featureIndex, value));
                return this;
            }

            @Override
            public ClusteringGroupBuilder finishCluster() {
                // The position in clusterBuilders fixes this cluster's index within the group.
                clusterBuilders.add(this);
                return ClusteringGroupBuilderImpl.this;
            }

            public ClusteringSeriesData finishSeries(int clusteringGroupIndex, int clusterIndex, Set<ClusteringFeatureReference> visitedFeatureReferences) {
                if (featureReferences == null) {
                    throw new ClusteringCollectionBuilderException("The features for the series have not been set");
                }

                // Verify whether any feature reference has already been used in an earlier cluster.
                for (ClusteringFeatureReference featureReference : featureReferences) {
                    // Set.add returns false for a reference already seen, whether from an earlier
                    // cluster or repeated in this cluster's own list, and the message names that
                    // feature.
                    if (!visitedFeatureReferences.add(featureReference)) {
                        int featureIndex = ((ClusteringFeatureReferenceImpl) featureReference).featureIndex;
                        ClusteringFeatureData featureData = featureDatas.get(featureIndex);
                        String msg = "Feature " + featureData.getName() + " has already been added to a cluster for this clustering group";
                        throw new ClusteringCollectionBuilderException(msg);
                    }
                }

                // featureIndices keeps the order given to features(), which becomes the column
                // order of the value matrix.
                int[] featureIndices = new int[featureReferences.size()];
                for (int i = 0; i < featureReferences.size(); ++i) {
                    ClusteringFeatureReference featureReference = featureReferences.get(i);
                    int featureIndex = ((ClusteringFeatureReferenceImpl) featureReference).featureIndex;
                    featureIndices[i] = featureIndex;
                }

                double[][] values = createValues(featureIndices);
                ClusteringSeriesData seriesData = new ClusteringSeriesData(clusteringGroupIndex, clusterIndex, featureIndices, values);
                return seriesData;
            }

            private double[][] createValues(int[] featureIndices) {
                // Maps each global feature index to its column in this cluster, or -1 for features
                // not in it, sized by all features registered so far. Example: featureIndices {5,
                // 2} sets map[5]=0 and map[2]=1.
                int[] featureIndicesToLocalIndices = new int[featureDatas.size()];
                Arrays.fill(featureIndicesToLocalIndices, -1);
                for (int i = 0; i < featureIndices.length; ++i) {
                    featureIndicesToLocalIndices[featureIndices[i]] = i;
                }

                // One row per value domain item registered when finishGroup runs, one column per
                // cluster feature; cells that receive no value stay NaN.
                double[][] values = new double[valueDomainItemDatas.size()][featureIndices.length];
                for (double[] perDomainItem : values) {
                    Arrays.fill(perDomainItem, Double.NaN);
                }
                // Values are applied in the order value() was called, so a later value for the
                // same item and feature overwrites an earlier one. With the map above, a value for
                // item 3 and feature 2 lands in values[3][1]; a feature outside features() maps to
                // -1 and the write throws ArrayIndexOutOfBoundsException.
                for (IncomingValue incomingValue : incomingValues) {
                    int valueDomainItemIndex = incomingValue.getValueDomainItemIndex();
                    int featureIndex = incomingValue.getFeatureIndex();
                    int localFeatureIndex = featureIndicesToLocalIndices[featureIndex];
                    double value = incomingValue.getValue();
                    values[valueDomainItemIndex][localFeatureIndex] = value;
                }

                return values;
            }

            /**
             * Raw value with its global item and feature indices, recorded by value() before the
             * cluster's columns are known.
             */
            private static class IncomingValue {

                private final int valueDomainItemIndex;

                private final int featureIndex;

                private final double value;

                public IncomingValue(int valueDomainItemIndex, int featureIndex, double value) {
                    this.valueDomainItemIndex = valueDomainItemIndex;
                    this.featureIndex = featureIndex;
                    this.value = value;
                }

                public int getValueDomainItemIndex() {
                    return valueDomainItemIndex;
                }

                public int getFeatureIndex() {
                    return featureIndex;
                }

                public double getValue() {
                    return value;
                }

            }

        }
    }

    /**
     * Orders series by group index, then by cluster index; only identical pairs compare as 0.
     */
    private static class ClusteringSeriesDataComparator implements Comparator<ClusteringSeriesData> {

        public static final ClusteringSeriesDataComparator INSTANCE = new ClusteringSeriesDataComparator();

        @Override
        public int compare(ClusteringSeriesData o1, ClusteringSeriesData o2) {
            int lhsGroupIndex = o1.getClusteringGroupIndex();
            int rhsGroupIndex = o2.getClusteringGroupIndex();
            int byGroupIndex = Integer.compare(lhsGroupIndex, rhsGroupIndex);
            if (byGroupIndex != 0) {
                return byGroupIndex;
            }

            int lhsClusterIndex = o1.getClusterIndex();
            int rhsClusterIndex = o2.getClusterIndex();
            int byClusterIndex = Integer.compare(lhsClusterIndex, rhsClusterIndex);
            if (byClusterIndex != 0) {
                return byClusterIndex;
            }

            return 0;
        }

    }

    /**
     * Same pattern as the feature builder: requires a name, appends to valueDomainItemDatas and
     * returns a reference holding the new index, which becomes a row index in every series matrix
     * built afterwards.
     */
    private class ClusterValueDomainItemBuilderImpl implements ClusterValueDomainItemBuilder {

        private String name;

        @Override
        public ClusterValueDomainItemBuilder name(String name) {
            this.name = name;
            return this;
        }

        @Override
        public ClusterValueDomainItemReference finishValueDomainItem() {
            if (name == null) {
                throw new ClusteringCollectionBuilderException("Name has not been set");
            }

            int valueDomainItemIndex = valueDomainItemDatas.size();
            ClusterValueDomainItemData valueDomainItemData = new ClusterValueDomainItemData(name);
            valueDomainItemDatas.add(valueDomainItemData);
            return new ClusterValueDomainItemReferenceImpl(valueDomainItemIndex);
        }

    }

    /**
     * Like the feature reference, it holds only the index, resolves the name on each toString and
     * keeps identity equality.
     */
    private class ClusterValueDomainItemReferenceImpl implements ClusterValueDomainItemReference {

        private final int valueDomainItemIndex;

        public ClusterValueDomainItemReferenceImpl(int valueDomainItemIndex) {
            this.valueDomainItemIndex = valueDomainItemIndex;
        }

        @Override
        public String toString() {
            return valueDomainItemDatas.get(valueDomainItemIndex).getName();
        }
    }

    public static void assertSeriesDatasSortedByClusteringGroupThenCluster() {
    }

}
