/*
 * Wraps one feature in an immutable single-element list, so ungrouped features fit the
 * List<Feature> group iteration.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Collections;
import java.util.List;

final class SingleFeatureMapper implements Mapper<Feature,List<Feature>>
{
	@Override
	public List<Feature> getMappingOf(Feature feature)
	{
		return Collections.singletonList(feature);
	}
}
