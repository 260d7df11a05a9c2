package com.zalvevio.api.main.base.data.clusteringcollection;

import com.zalvevio.api.base.misc.Cleanupable;

import java.util.List;

/**
 * Building is nested: beginClusteringGroup opens a group and beginCluster a cluster inside it;
 * finishCluster returns to the group, finishGroup returns to this builder, and finish produces the
 * collection.
 */
public interface ClusteringCollectionBuilder extends Cleanupable {

	/**
	 * Has no methods; it is the handle that finishFeature returns and that ClusterBuilder.features
	 * and value take back.
	 */
	public static interface ClusteringFeatureReference {
	}
	public ClusteringCollectionBuilder featuresCaption(String string);
	
	public static interface ClusteringFeatureBuilder {

			/**
			 * Specify the name of this feature.
			 * 
			 * @param string The name of this feature.
			 * @return This 'ClusteringFeatureBuilder' for method-chaining purposes.
			 */
			ClusteringFeatureBuilder name(String string);

			/**
			 * Finish this feature and get a reference to it.
			 * 
			 * @return A reference to this feature.
			 */
			ClusteringFeatureReference finishFeature();
			
	}
	
	/**
	 * Begin building a feature.
	 * 
	 * @return A builder for the new feature.
	 */
	public ClusteringFeatureBuilder beginFeature();
	
	
	
	public ClusteringCollectionBuilder clusteringGroupProperty(String groupPropertyName);
	public ClusteringCollectionBuilder valuesDomainGroupProperty(String groupPropertyName);

	/**
	 * Handle returned by finishValueDomainItem and passed to valueDomainItems and
	 * ClusterBuilder.value.
	 */
	public interface ClusterValueDomainItemReference {}
	
	public static interface ClusterValueDomainItemBuilder {
		ClusterValueDomainItemBuilder name(String name);

		ClusterValueDomainItemReference finishValueDomainItem();
	}
	public ClusterValueDomainItemBuilder beginValueDomainItem();

	
	public ClusteringCollectionBuilder seriesValueCaption(String seriesValueCaption);

	public static interface ClusterBuilder {
		ClusterBuilder features(List<? extends ClusteringFeatureReference> features);

		/**
		 * Sets one value for a pair of value domain item and feature, both given by their
		 * references.
		 */
		ClusterBuilder value(ClusterValueDomainItemReference valueDomainItem, ClusteringFeatureReference feature, double value);
		
		public ClusteringGroupBuilder finishCluster();
	}
	
	public static interface ClusteringGroupBuilder {
		ClusteringGroupBuilder name(String name);

		/**
		 * Choose which value domain items should exist in each clusters of this
		 * clustering group.
		 * 
		 * @param valueDomainItems
		 *            The value domain items that should exist in each cluster of
		 *            this clustering group.
		 * @return This 'ClusteringGroupBuilder' for method-chaining purposes.
		 */
		ClusteringGroupBuilder valueDomainItems(List<? extends ClusterValueDomainItemReference> valueDomainItems);

		ClusterBuilder beginCluster();

		ClusteringCollectionBuilder finishGroup();
	}
	public ClusteringGroupBuilder beginClusteringGroup();

	
	public ClusteringCollection finish();

}
