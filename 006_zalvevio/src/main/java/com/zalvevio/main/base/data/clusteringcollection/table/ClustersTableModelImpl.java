/*
 * Presents each cluster of a clustering collection as one table row, using the collection's
 * cluster summary list to map a row to a clustering group index and a cluster index within that
 * group. Columns are a list of small column-definition objects chosen once in the constructor, and
 * every column method of the model picks the definition at that index and delegates to it.
 * getCluster and getRowWithCluster translate between rows and Cluster objects in both directions.
 */
package com.zalvevio.main.base.data.clusteringcollection.table;

import com.zalvevio.api.main.base.data.clusteringcollection.Cluster;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringGroup;
import com.zalvevio.api.main.base.data.clusteringcollection.table.ClustersTableModel;
import com.zalvevio.main.base.data.clusteringcollection.ClusterSummaryData;
import com.zalvevio.main.base.data.clusteringcollection.ClusteringCollectionImpl;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * An implementation of a {@link ClustersTableModel} for a {@link ClusteringCollectionImpl}.
 */
public class ClustersTableModelImpl implements ClustersTableModel {
    
    /**
     * Read on every call rather than copied, so row count and cell values follow the collection's
     * current summary list.
     */
    private final ClusteringCollectionImpl clustering;
    public static final String CLUSTER_COLUMN_CAPTION = "Cluster";
    public static final String FEATURE_COUNT_COLUMN_CAPTION = "Size";
    
    private final List<ColumnDefinition<?>> columnDefinitions;

    /**
     * Creates a {@link ClustersTableModel} for the specified {@link ClusteringCollectionImpl}.
     * @param clustering The {@link ClusteringCollectionImpl} to create a model for.
     */
    public ClustersTableModelImpl(ClusteringCollectionImpl clustering) {
        this.clustering = clustering;
        // The column set is fixed here and not revisited. With exactly one clustering group the
        // group-name column is left out, since it would show the same name on every row; any other
        // group count, including zero, gets all three columns.
        if (clustering.getClusteringGroups().size() == 1) {
            columnDefinitions = Arrays.asList(
                    new ClusterNameColumnDefinition(), 
                    new FeatureCountColumnDefinition());
        } else {
            columnDefinitions = Arrays.asList(
                    new ClusteringGroupColumnDefinition(),
                    new ClusterNameColumnDefinition(), 
                    new FeatureCountColumnDefinition());
        }
    }
    
    /**
     * Per-column strategy giving name, description, class and per-row value. Column order in the
     * table is the order of columnDefinitions.
     */
    private interface ColumnDefinition<T> {
        
        String getColumnName();
        
        /**
         * Columns without a separate description show their name as the description.
         */
        default String getColumnDescription() {
            return getColumnName();
        }
        
        T getValue(int row);
        
        Class<T> getColumnClass();
        
    }

    @Override
    public Class<?> getColumnClass(int col) {
        ColumnDefinition<?> columnDefinition = columnDefinitions.get(col);
        return columnDefinition.getColumnClass();
    }

    @Override
    public Object getValueAt(int row, int column) {
        ColumnDefinition<?> columnDefinition = columnDefinitions.get(column);
        return columnDefinition.getValue(row);
    }

    @Override
    public String getColumnName(int column) {
        ColumnDefinition<?> columnDefinition = columnDefinitions.get(column);
        return columnDefinition.getColumnName();
    }
    
    @Override
    public String getColumnDescription(int col) {
        ColumnDefinition<?> columnDefinition = columnDefinitions.get(col);
        return columnDefinition.getColumnDescription();
    }

    @Override
    public int getRowCount() {
        // One row per cluster summary entry, so rows count the clusters of all groups together.
        return clustering.getClusterSummaryDatas().size();
    }
    
    /**
     * Uses the group index stored in the row's summary entry to fetch the group; a row outside the
     * summary list fails in the list lookup.
     */
    ClusteringGroup getClusteringGroup(int row) {
        ClusterSummaryData clusterSummaryData = clustering.getClusterSummaryDatas().get(row);
        int clusterGroupIndex = clusterSummaryData.getClusteringGroupIndex();
        return clustering.getClusteringGroups().get(clusterGroupIndex);
    }
    
    int getClusterIndex(int row) {
        ClusterSummaryData clusterSummaryData = clustering.getClusterSummaryDatas().get(row);
        return clusterSummaryData.getClusterIndex();
    }

    @Override
    public int getColumnCount() {
        return columnDefinitions.size();
    }
    
    private class ClusterNameColumnDefinition implements ColumnDefinition<Integer> {

        @Override
        public String getColumnName() {
            return CLUSTER_COLUMN_CAPTION;
        }
        
        @Override
        public Integer getValue(int row) {
            int clusterIndex = getClusterIndex(row);
            // Cluster indexes are zero-based internally but shown one-based, e.g. index 0 displays
            // as 1.
            return clusterIndex + 1;
        }
        
        @Override
        public Class<Integer> getColumnClass() {
            return Integer.class;
        }
        
    }
    
    private class FeatureCountColumnDefinition implements ColumnDefinition<Integer> {

        @Override
        public String getColumnName() {
            return FEATURE_COUNT_COLUMN_CAPTION;
        }
        
        @Override
        public String getColumnDescription() {
            // Built from the collection's features caption with its first letter lowercased; a
            // caption "Genes" gives "The number of genes in the cluster".
            return "The number of " + StringUtils.uncapitalize(clustering.getFeaturesCaption()) + " in the cluster";
        }
        
        @Override
        public Integer getValue(int row) {
            Cluster cluster = getCluster(row);
            return cluster.getFeatureInClusterCount();
        }
        
        @Override
        public Class<Integer> getColumnClass() {
            return Integer.class;
        }
    }
    
    private class ClusteringGroupColumnDefinition implements ColumnDefinition<String> {

        @Override
        public String getColumnName() {
            // The header is the collection's clustering-group property text rather than a fixed
            // caption.
            return clustering.getClusteringGroupProperty();
        }

        @Override
        public String getValue(int row) {
            ClusteringGroup clusteringGroup = getClusteringGroup(row);
            return clusteringGroup.getName();
        }

        @Override
        public Class<String> getColumnClass() {
            return String.class;
        }
        
    }

    @Override
    public String getHeaderText() {
        return "Clusters";
    }
    
    /**
     * Combines the row's group and in-group index to reach the Cluster; the reverse of
     * getRowWithCluster.
     */
    @Override
    public Cluster getCluster(int row) {
        int clusterIndex = getClusterIndex(row);
        ClusteringGroup clusteringGroup = getClusteringGroup(row);
        return clusteringGroup.getCluster(clusterIndex);
    }

    @Override
    public int getRowWithCluster(Cluster cluster) {
        // The collection converts the (in-group index, group) pair to an absolute index, which
        // must match the position in getClusterSummaryDatas for the round trip with getCluster to
        // hold.
        return clustering.getAbsoluteClusterIndex(cluster.getClusterIndex(), cluster.getClusteringGroup());
    }

}
