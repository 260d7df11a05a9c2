package com.zalvevio.api.main.base.data.clusteringcollection;

import java.util.List;

/**
 * A simple collection of clusters. It provides a way to group clusters for some reason.
 * It may be used to define sets of values that can be associated with items in specific clusters. 
 * 
 *
 */
public interface ClusteringGroup {

	public String getName();
	
	public int getClusterCount();
	
	public List<? extends ClusterValueDomainItem> getValueDomainItemsInGroup();

	
	/**
	 * Declared to throw IllegalArgumentException; keep i within the count that getClusterCount
	 * reports.
	 */
	public Cluster getCluster(int i) throws IllegalArgumentException;

	public int hashCode();
	public boolean equals(Object other);
	
}
