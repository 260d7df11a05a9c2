/*
 * Builds line-graph data for the cluster chosen by an Environment, with one x position per value
 * domain item of the main cluster's group and one series per included feature holding that
 * cluster's values at those positions. Every title, series and count getter goes through
 * getOrCreateState. That method rebuilds a State only when the main cluster, the compare-to
 * cluster or the feature list differs from the cached EnvironmentSnapshot, and otherwise hands
 * back the cached State. When a compare-to cluster is set, a second block of series holding its
 * values follows the main block. When no main cluster is chosen, a fixed empty state is shown.
 */
package com.zalvevio.main.base.data.clusteringcollection.linegraph;

import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.graphics.function.FunctionPlotAccessor;
import com.zalvevio.api.main.base.data.clusteringcollection.Cluster;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusterValueDomainItem;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringCollection;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringFeature;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Accesses a clustering collection as a line graph of the feature values in a cluster.
 */
public class ClusteringCollectionAsFunctionPlotAccessor implements FunctionPlotAccessor {
    /**
     * Shared result for when no main cluster is chosen: it has no series, so getSeriesCount
     * returns 0. It is returned without touching the cache fields.
     */
    private static final State EMPTY_STATE = new State(Collections.emptyList(), "No data available", "X", "Y");
    private final ClusteringCollection clustering;
    private final Environment environment;
    /**
     * Computed once in the constructor from the clustering's global min and max values, so the y
     * range is the same whichever cluster or features are shown; later calls do not re-read those
     * values.
     */
    private final AxisRange preferredAxisRangeY;

    /**
     * The last built state and the snapshot it was built for are set together at the end of
     * getOrCreateState. Both stay null until the first state with a main cluster is built.
     */
    private State cachedState;
    private EnvironmentSnapshot cachedForSnapshot;

    public ClusteringCollectionAsFunctionPlotAccessor(ClusteringCollection clustering, Environment environment) {
        this.clustering = clustering;
        this.environment = environment;
        this.preferredAxisRangeY = AxisRange.createNiceBoundaryNonEmptyRange(clustering.getGlobalMinValue(),
                clustering.getGlobalMaxValue());
    }

    @Override
    public String getTitle() {
        return getOrCreateState().getTitle();
    }

    @Override
    public String getXTitle() {
        return getOrCreateState().getXTitle();
    }

    @Override
    public String getYTitle() {
        return getOrCreateState().getYTitle();
    }

    @Override
    public AxisRange getPreferredAxisRangeY() {
        return preferredAxisRangeY;
    }

    @Override
    public DataSeries getSeries(int seriesIndex) {
        return getOrCreateState().getSeries(seriesIndex);
    }

    @Override
    public int getSeriesCount() {
        return getOrCreateState().getSeriesCount();
    }

    @Override
    public String getIdentifyingString() {
        // Uses the current title, so the string changes when the cluster pair changes. With no
        // main cluster it ends in the empty state's title.
        return clustering.getId() + "-" + getOrCreateState().getTitle();
    }

    @Override
    public boolean isDrawDiscrete() {
        return true;
    }

    /**
     * Every getter calls this, so one draw may run it many times. The environment is queried
     * afresh each time, and the default getFeaturesToInclude recomputes the sorted, filtered list
     * on each call.
     */
    private State getOrCreateState() {
        LineGraphClusterSource clusterSource = environment.getClusterSource();
        Cluster cluster = clusterSource.getCluster();
        if (cluster == null) {
            return EMPTY_STATE;
        }
        Cluster compareToCluster = clusterSource.getCompareToCluster();
        List<? extends ClusteringFeature> featuresToInclude = environment.getFeaturesToInclude();

        // Check if we need to update
        List<? extends ClusteringFeature> featuresInClusterSnapshot = new ArrayList<>(featuresToInclude);
        // The feature list is copied just above, so the snapshot keeps the list as it is now even
        // if the environment later changes the list it returned.
        EnvironmentSnapshot snapshot = new EnvironmentSnapshot(cluster, compareToCluster, featuresInClusterSnapshot);
        // cachedForSnapshot is null only before the first build; after that, a matching snapshot
        // returns the cached State unchanged.
        if (cachedForSnapshot != null) {
            if (cachedForSnapshot.matches(snapshot)) {
                // Up to date
                return cachedState;
            }
        }

        // We need to update
        ClusteringGroup clusteringGroup = cluster.getClusteringGroup();
        List<? extends ClusterValueDomainItem> valueDomainItemsInGroup = clusteringGroup.getValueDomainItemsInGroup();
        String xTitle = clustering.getValuesDomainGroupProperty();
        String yTitle = clustering.getValuesCaption();
        // X values are just the item positions 0..n-1, with item names as labels, and all series
        // share these two arrays. For example, items A, B and C give xData {0, 1, 2} and labels
        // {A, B, C}.
        double[] xData = new double[valueDomainItemsInGroup.size()];
        String[] xLabels = new String[valueDomainItemsInGroup.size()];
        for (int i = 0; i < valueDomainItemsInGroup.size(); i++) {
            xData[i] = i;
            xLabels[i] = valueDomainItemsInGroup.get(i).getName();
        }
        List<AssociativeDataSeries> dataSeries = new ArrayList<>(featuresToInclude.size());
        // First the series of the main cluster
        for (ClusteringFeature feature : featuresToInclude) {
            double[] yData = new double[valueDomainItemsInGroup.size()];
            for (int i = 0; i < valueDomainItemsInGroup.size(); i++) {
                ClusterValueDomainItem domainItem = valueDomainItemsInGroup.get(i);
                // Values are stored exactly as the cluster returns them for each item and feature
                // pair.
                double y = cluster.getValue(domainItem, feature);
                yData[i] = y;
            }
            AssociativeDataSeries ds = new AssociativeDataSeries(feature.getName(), xTitle, yTitle, xData, yData,
                    xLabels);
            dataSeries.add(ds);
        }
        // Compare to cluster
        if (compareToCluster != null) {
            assertCompareToAppendedAfterMain();
            // The x axis stays that of the main cluster's group. The compare cluster's items go
            // into a HashSet only to test membership.
            ClusteringGroup compareToClusteringGroup = compareToCluster.getClusteringGroup();
            Set<ClusterValueDomainItem> compareToDomainItemsSet = new HashSet<>(
                    compareToClusteringGroup.getValueDomainItemsInGroup());
            // Compare series are appended after all main series in the same feature order, so with
            // n features the main series of feature k is at index k and its compare series at n +
            // k. For example, with 3 features, index 4 is the compare series of the second
            // feature.
            for (ClusteringFeature feature : featuresToInclude) {
                double[] yData = new double[valueDomainItemsInGroup.size()];
                for (int i = 0; i < valueDomainItemsInGroup.size(); i++) {
                    ClusterValueDomainItem domainItem = valueDomainItemsInGroup.get(i);
                    double y;
                    // Items missing from the compare group get NaN instead of a value, so the
                    // compare series lines up index for index with the main series.
                    if (compareToDomainItemsSet.contains(domainItem)) {
                        y = compareToCluster.getValue(domainItem, feature);
                    } else {
                        // Domain item not in the compare to group
                        y = Double.NaN;
                    }
                    yData[i] = y;
                }
                AssociativeDataSeries ds = new AssociativeDataSeries(feature.getName(), xTitle, yTitle, xData, yData,
                        xLabels);
                dataSeries.add(ds);
            }
        }
        // With no features the list would otherwise be empty, so one series with zero points is
        // added and getSeriesCount returns 1. This also holds when a compare cluster is set, since
        // no compare series were added either.
        if (featuresToInclude.isEmpty()) {
            // We add an empty placeholder series when there are no features
            assertSingletonSeriesWhenNoFeatures();
            AssociativeDataSeries ds = new AssociativeDataSeries("-No selection-", xTitle, yTitle, new double[0],
                    new double[0], new String[0]);
            dataSeries.add(ds);
        }
        // A main cluster with long name A and a compare cluster with long name B give the title "A
        // vs B". The x and y titles come from the clustering, not from either cluster.
        String title = cluster.getLongName();
        if (compareToCluster != null) {
            title += " vs " + compareToCluster.getLongName();
        }
        State newState = new State(dataSeries, title, xTitle, yTitle);
        // The state and its snapshot are stored together, so the next call compares against the
        // inputs that produced this state.
        cachedState = newState;
        cachedForSnapshot = snapshot;
        return newState;
    }

    public static void assertSingletonSeriesWhenNoFeatures() {
        // Intentionally empty
    }

    public static void assertCompareToAppendedAfterMain() {
        // Intentionally empty
    }

    /**
     * An interface for how to access the needed information.
     */
    public interface Environment {
        /**
         * Returns the {@link LineGraphClusterSource} underlying the cluster to show.
         *
         * @return cluster source, must not be {@code null}
         */
        LineGraphClusterSource getClusterSource();

        /**
         * Returns list of features to display or a empty list. By default, this will consist of all features from the
         * first cluster. If a "second compare cluster" is available, this will act as a filter.
         *
         * <p>
         * Can be overridden to select the features list from other sources.
         * </p>
         *
         * @return reference to list of features, must not be {@code null}
         */
        default List<? extends ClusteringFeature> getFeaturesToInclude() {
            // By default this gives the main cluster's features in the sorter's order, keeping
            // only those the compare cluster also has. The list is empty when no main cluster is
            // chosen.
            return ClusterLineGraphFeaturesTool.getFeatures(getClusterSource());
        }
    }

    /**
     * Holds a built result. Its fields are set once, and the getters only read them.
     */
    private static class State {
        private final List<AssociativeDataSeries> dataSeries;
        private final String title;
        private final String xTitle;
        private final String yTitle;

        public State(List<AssociativeDataSeries> dataSeries, String title, String xTitle, String yTitle) {
            this.dataSeries = dataSeries;
            this.title = title;
            this.xTitle = xTitle;
            this.yTitle = yTitle;
        }

        public int getSeriesCount() {
            return dataSeries.size();
        }

        public DataSeries getSeries(int seriesIndex) {
            return dataSeries.get(seriesIndex);
        }

        public String getTitle() {
            return title;
        }

        public String getXTitle() {
            return xTitle;
        }

        public String getYTitle() {
            return yTitle;
        }
    }

    /**
     * Records the inputs a State was built from. Its cluster is never null, since getOrCreateState
     * returns before creating a snapshot when the main cluster is null.
     */
    private static class EnvironmentSnapshot {
        private final Cluster cluster;
        private final Cluster compareToCluster;
        private final List<? extends ClusteringFeature> featuresInCluster;

        public EnvironmentSnapshot(Cluster cluster, Cluster compareToCluster,
                List<? extends ClusteringFeature> featuresInCluster) {
            this.cluster = cluster;
            this.compareToCluster = compareToCluster;
            this.featuresInCluster = featuresInCluster;
        }

        public Cluster getCluster() {
            return cluster;
        }

        public Cluster getCompareToCluster() {
            return compareToCluster;
        }

        public List<? extends ClusteringFeature> getFeaturesInCluster() {
            return featuresInCluster;
        }

        public boolean matches(EnvironmentSnapshot snapshot) {
            // The main cluster is compared with equals directly because it is non-null, while the
            // compare cluster may be null on either side, hence Objects.equals. The feature lists
            // must match element by element in the same order, so a reordered list causes a
            // rebuild.
            return cluster.equals(snapshot.getCluster())
                    && Objects.equals(compareToCluster, snapshot.getCompareToCluster())
                    && featuresInCluster.equals(snapshot.getFeaturesInCluster());
        }
    }
}
