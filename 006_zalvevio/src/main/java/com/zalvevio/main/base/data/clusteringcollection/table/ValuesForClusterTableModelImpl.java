/*
 * Shows one cluster as a table with one row per feature in the cluster, a feature-name column
 * first and then one column per value-domain item of the cluster's clustering group. Each column
 * method handles column 0 separately and shifts every other index down by one to reach the domain
 * items, which are read from the cluster's group on each call. Cell values come from the cluster
 * for the (domain item, feature) pair.
 */
package com.zalvevio.main.base.data.clusteringcollection.table;

import com.zalvevio.api.main.base.data.clusteringcollection.Cluster;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusterValueDomainItem;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringCollection;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringFeature;
import com.zalvevio.api.main.base.data.clusteringcollection.table.ValuesForClusterTableModel;

import java.util.List;

/**
 * An implementation of a {@link ValuesForClusterTableModel}.
 */
public class ValuesForClusterTableModelImpl implements ValuesForClusterTableModel {
    
    private final ClusteringCollection clustering;
    private final Cluster cluster;
    
    /**
     * Column 0 is the feature name; column c for c >= 1 maps to domain item c - 1.
     */
    private static final int FEATURE_NAME_COLUMN_INDEX = 0;

    /**
     * Creates a new {@link ValuesForClusterTableModel}
     * @param clustering The base {@link ClusteringCollection} of the model
     * @param cluster The {@link Cluster} to create a model for
     */
    public ValuesForClusterTableModelImpl(ClusteringCollection clustering, Cluster cluster) {
        this.clustering = clustering;
        this.cluster = cluster;
    }

    @Override
    public Class<?> getColumnClass(int col) {
        if (FEATURE_NAME_COLUMN_INDEX == col) {
            return String.class;
        } else {
            return Double.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        ClusteringFeature feature = getFeature(row);
        if (FEATURE_NAME_COLUMN_INDEX == column) {
            return feature.getName();
        } else {
            // E.g. column 3 reads domain item 2 for this row's feature.
            ClusterValueDomainItem domainItem = getDomainItem(column);
            return cluster.getValue(domainItem, feature);
        }
    }

    @Override
    public String getColumnName(int column) {
        if (FEATURE_NAME_COLUMN_INDEX == column) {
            return clustering.getFeaturesCaption();
        } else {
            ClusterValueDomainItem domainItem = getDomainItem(column);
            return domainItem.getName();
        }
    }

    @Override
    public String getColumnDescription(int col) {
        if (FEATURE_NAME_COLUMN_INDEX == col) {
            return ValuesForClusterTableModel.super.getColumnDescription(col);
        } else {
            ClusterValueDomainItem domainItem = getDomainItem(col);
            String groupProperty = clustering.getValuesDomainGroupProperty();
            // E.g. values caption "Values", property "Group" and item "A" give "Values for Group =
            // A".
            return clustering.getValuesCaption() + " for " + groupProperty + " = " + domainItem.getName();
        }
    }

    @Override
    public int getRowCount() {
        // getFeature indexes getFeaturesInCluster, so this count must match that list's size.
        return cluster.getFeatureInClusterCount();
    }

    @Override
    public int getColumnCount() {
        // One name column plus one per domain item; with no domain items only the name column
        // remains.
        return 1 + getDomainItems().size();
    }

    @Override
    public ClusteringFeature getFeature(int row) {
        return cluster.getFeaturesInCluster().get(row);
    }
    
    private ClusterValueDomainItem getDomainItem(int column) {
        return getDomainItems().get(column - 1);
    }

    private List<? extends ClusterValueDomainItem> getDomainItems() {
        return cluster.getClusteringGroup().getValueDomainItemsInGroup();
    }

    @Override
    public String getHeaderText() {
        return cluster.getLongName();
    }

}
