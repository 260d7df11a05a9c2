/*
 * Converts a sequence Feature into a value of type T.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

interface FeatureConverter<T>
{
	T fromFeature(Feature feature);
}
