package com.zalvevio.api.main.base.data.clusteringcollection;

/**
 * This simply defines one entity that could have a value in a cluster.
 *
 */
public interface ClusterValueDomainItem {

	public String getName();
	
	/**
	 * Declared for documentation only; Object's versions satisfy these unless an implementation
	 * overrides them.
	 */
	public int hashCode();
	public boolean equals(Object other);
	
}
