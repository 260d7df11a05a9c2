package com.zalvevio.api.main.base.data.clusteringcollection;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.main.base.data.clusteringcollection.table.ClustersTableModel;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * A holder of information about clusters. Given a set of features and a set of
 * "value domain" items we can form clusters of features (sequences). We can use
 * such structures to store information about clusterings. (Value domain items
 * may be, e.g., miRNAs and features be sequences that may be combined
 * presumably for a hybridization study performed by miRNAs. The value is the
 * hybridization value, and we may have several experiments in a study)
 */
public interface ClusteringCollection extends ClcObject {

	public List<? extends ClusteringFeature> getFeatures();

	/**
	 * Get the caption for the features.
	 * For example, it might be "Reference sequences"
	 * 
	 * @return The caption for the features
	 */
	public String getFeaturesCaption();
	
	public List<? extends ClusteringGroup> getClusteringGroups();

	public String getClusteringGroupProperty();

	public List<? extends ClusterValueDomainItem> getValueDomainItems();

	public String getValuesDomainGroupProperty();

	public String getValuesCaption();

	public double getGlobalMinValue();

	public double getGlobalMaxValue();

	public ClustersTableModel getClustersTableModel();

	/**
	 * Returns a new builder on each call. The named class must be on the class path, have a public
	 * no-argument constructor and implement ClusteringCollectionBuilder.
	 */
	public static ClusteringCollectionBuilder begin() {
		// The builder implementation is looked up by name and instantiated via reflection.
		final String className = "com.zalvevio.main.base.data.clusteringcollection.ClusteringCollectionBuilderImpl";
		Object newInstance;
		try {
			Class<?> clazz = Class.forName(className);
			Constructor<?> constructor = clazz.getConstructor();
			newInstance = constructor.newInstance(); 
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException
				| IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			// Every reflection failure surfaces as one unchecked IllegalStateException carrying
			// the class name and the cause.
			throw new IllegalStateException("Failed to instantiate " + className, e);
		}
		// This cast is outside the try block, so a class of the wrong type fails with
		// ClassCastException rather than IllegalStateException.
		return (ClusteringCollectionBuilder) newInstance;
	}
	

}
