package com.zalvevio.api.clc.referencedata;

import java.util.Collection;

/**
 * <p>A group of related reference data sets. These object may be
 * associated with a ReferenceDataSetGroup in several different ways.</p>
 * 
 * <p>A ReferenceDataFacade may provide groups based on type as well as
 * groups based on a complete hierarchical structure.</p>
 *
 */

public interface ReferenceDataSetGroup extends ReferenceDataEqualityKeyable {

	/**
	 * Marker type for group keys. Equal keys mean the same underlying group, so groups from
	 * separate getReferenceDataSetGroups calls can be matched.
	 */
	public static interface GroupEqualityKey extends ReferenceDataEqualityKey {
	}

	/**
	 * Narrows the inherited return type so callers get a GroupEqualityKey without a cast.
	 */
	@Override
	public GroupEqualityKey getEqualityKey();

	/**
	 * Returns the caption of the group.
	 */
	public String getCaption();

	/**
	 * Returns the data sets contained in the folder,
	 * no matter whether the data set belongs
	 * or would like to be available in this location.
	 */
	public Collection<? extends ReferenceDataSet> getDataSets();

	/**
	 * Returns the sub-groups contained in this group.
	 */
	public Collection<? extends ReferenceDataSetGroup> getSubGroups();
}
