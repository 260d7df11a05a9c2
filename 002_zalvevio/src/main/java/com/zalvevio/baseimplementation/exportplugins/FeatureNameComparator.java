/*
 * Orders features by name with String.compareTo, so features that share a name sort next to each
 * other.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Comparator;

final class FeatureNameComparator implements Comparator<Feature>
{
	@Override
	public int compare(Feature o1, Feature o2)
	{
		return o1.getName().compareTo(o2.getName()); //Lexicographical order of the names
	}
}
