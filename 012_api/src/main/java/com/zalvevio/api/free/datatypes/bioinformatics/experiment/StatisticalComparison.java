/*
 * A comparison result exposed as a tagged ClcObject with an expression view that yields its items.
 * The factor accessors return null unless an implementation overrides them.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.experiment;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonItem;

public interface StatisticalComparison extends ClcObject, TagProviderObject, ExpressionView
{
	public default String getFactor()
	{
		return null;
	}
	
	public default Pair<String, String> getPairwiseFactorValues()
	{
		return null;
	}
	
	Iterable<? extends StatisticalComparisonItem> getItems();
	
}
