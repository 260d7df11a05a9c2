package com.zalvevio.api.main.base.data.clusteringcollection.table;

import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringFeature;

/**
 * A {@code TableModel} that represent values for a given {@code Cluster}, the content of the table is cluster features.
 * Each row in this table represents a {@code ClusterFeature}
 * When this table model gets a {@code Cluster} the table model extracts the values from the {@code Cluster}.
 */
public interface ValuesForClusterTableModel extends TypedClcTableModel {

	/**
	 * Gets the feature the correspond to the given row.
	 *
	 * @param row The row in this table.
	 * @return The {@code ClusterFeature} that correspond to the executed row.
	 */
	ClusteringFeature getFeature(int row);
}
