/*
 * Orders features ascending by the minimum of each region's first position, returning the
 * difference of the two minimum values.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Comparator;

final class FeatureStartSortComparator implements Comparator<Feature> {
	@Override
	public int compare(Feature feature1, Feature feature2) {
		return (feature1.getRegion().getFirstPos().getMin()) - (feature2.getRegion().getFirstPos().getMin());
	}
}
