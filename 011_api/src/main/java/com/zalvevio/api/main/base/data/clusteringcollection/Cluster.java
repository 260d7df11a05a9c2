package com.zalvevio.api.main.base.data.clusteringcollection;

import com.zalvevio.api.main.base.data.clusteringcollection.table.ValuesForClusterTableModel;

import java.util.List;

/**
 * A simple representation of a "cluster". I.e., this is simply a collection of
 * items that have been grouped together for a certain reason.
 * 
 * Often clusters have a name and an average value depending on a (subset of a)
 * number of objects. See {@link ClusteringGroup} concerning a container of
 * clusters.
 */
public interface Cluster {

	/**
	 * NaN marks a missing value. Because NaN never equals itself, test values with isValueNotSet
	 * or isValueSet, never with == against this constant.
	 */
	static final double VALUE_NOT_SET = Double.NaN;

	/**
	 * Get the number of features in this cluster.
	 * 
	 * @return The number of features in this cluster.
	 */
	public int getFeatureInClusterCount();

	/**
	 * Get the features in this cluster.
	 * 
	 * @return The features of this cluster.
	 */
	public List<? extends ClusteringFeature> getFeaturesInCluster();

	/**
	 * Get the clustering group to which this cluster belongs.
	 * 
	 * @return The clustering group to which this cluster belongs.
	 */
	public ClusteringGroup getClusteringGroup();

	/**
	 * The index of this cluster.
	 * 
	 * A cluster is located inside a ClusteringGroup at an index.
	 * 
	 * @return The cluster index.
	 */
	public int getClusterIndex();

	/**
	 * Get the 'normal' name of this cluster.
	 * 
	 * @see #getLongName()
	 * 
	 * @return The name of this cluster.
	 */
	public String getName();

	/**
	 * Get the 'long' name of this cluster.
	 * 
	 * This is intended to be a name for the cluster that is intended for human consumption.
	 * 
	 * @see #getName()
	 * 
	 * @return The long name of this cluster.
	 */
	public String getLongName();

	/**
	 * A NaN result (VALUE_NOT_SET) carries through any sum or average, so check it with isValueSet
	 * before doing arithmetic on it.
	 */
	public double getValue(ClusterValueDomainItem valueDomainItem, ClusteringFeature feature) throws IllegalArgumentException;

	/**
	 * Get the average of all values of the 'valueDomainItem' in this cluster.  
	 * 
	 * @param valueDomainItem The value domain item for which to find the average value in this cluster.
	 * @return The average of all values of the 'valueDomainItem' in this cluster.
	 * @throws IllegalArgumentException 
	 */
	public double getAverageValue(ClusterValueDomainItem valueDomainItem) throws IllegalArgumentException;
	
	/**
	 * A table model where the columns are the value setups of this cluster and where each row is a feature of this cluster.
	 * 
	 * @return A data-view of the values of this cluster as a table model.
	 */
	public ValuesForClusterTableModel getValuesTable();

	
	/**
	 * Redeclaring these does not oblige implementations to override them; the versions inherited
	 * from Object already satisfy the interface.
	 */
	public int hashCode();
	public boolean equals(Object other);

	/**
	 * Determine whether a cluster value is "not set".
	 * 
	 * @see Cluster#VALUE_NOT_SET
	 * 
	 * @param value
	 *            The value to examine.
	 * @return True if 'value' has not been set, otherwise false.
	 */
	public static boolean isValueNotSet(double value) {
		return Double.isNaN(value);
	}

	/**
	 * Determine whether a cluster value is "set".
	 * 
	 * @see Cluster#VALUE_NOT_SET
	 * 
	 * @param value
	 *            The value to examine.
	 * @return True if 'value' has been set, otherwise false.
	 */
	public static boolean isValueSet(double value) {
		// Any value other than NaN counts as set, including 0 and the infinities.
		return !isValueNotSet(value);
	}

}
