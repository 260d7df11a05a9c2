package com.zalvevio.api.main.base.data.clusteringcollection;

/**
 * This interface can be implemented by an object that can appear in a clustering of features.
 * I.e., a feature can belong to certain clusters; e.g., sequencing reads can be grouped (clustered) by their
 * reference sequence.
 * 
 *
 */
public interface ClusteringFeature {

	public String getName();
	
	/**
	 * Declared for documentation only; Object's versions satisfy these unless an implementation
	 * overrides them.
	 */
	public int hashCode();
	public boolean equals(Object other);
	
}
