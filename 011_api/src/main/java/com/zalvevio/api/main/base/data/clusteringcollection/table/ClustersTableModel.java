package com.zalvevio.api.main.base.data.clusteringcollection.table;

import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.main.base.data.clusteringcollection.Cluster;

/**
 * A {@code TableModel} where rows corresponds to clusters.
 */
public interface ClustersTableModel extends TypedClcTableModel {

	/**
	 * Gets the cluster that correspond to the given row.
	 *
	 * @param row Row that the cluster corresponds to.
	 * @return the {@code Cluster} that represents this row.
	 */
	Cluster getCluster(int row);


	/**
	 * Gets the row that correspond to the given cluster.
	 *
	 * @param cluster The cluster.
	 * @return The row that the cluster correspond to.
	 */
	int getRowWithCluster(Cluster cluster);
}
