/*
 * Compares two feature containers by content: equal total feature counts and equal sets of feature
 * types first, then, for each type, equal counts and pairwise deep-equal features taken in sorted
 * order.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;

import java.util.Iterator;
import java.util.Set;

/**
 * Helper class for implementing equality in sub-classes
 */
final class FeatureContainerEquality
{
	static boolean featureContainersEqual(FeatureContainer one, FeatureContainer two)
	{
		if (one.getFeatureCount() != two.getFeatureCount())
			return false;
		if (!one.getFeatureTypes().equals(two.getFeatureTypes()))
			return false;
		for (String type : (Set<String>) (Set) one.getFeatureTypes()) {
			if (one.getFeatureCount(type) != two.getFeatureCount(type))
				return false;
			Iterator<Feature> oneIt = one.getSortedIterator(type);
			Iterator<Feature> twoIt = two.getSortedIterator(type);
			// Only oneIt is tested because the per-type count check above keeps twoIt from running
			// out; sorted order is what lets features be matched pairwise.
			while (oneIt.hasNext()) {
				final Feature oneFeature = oneIt.next();
				final Feature twoFeature = twoIt.next();
				if (!oneFeature.deepEquals(twoFeature))
					return false;
			}
		}
		return true;
	}
}
