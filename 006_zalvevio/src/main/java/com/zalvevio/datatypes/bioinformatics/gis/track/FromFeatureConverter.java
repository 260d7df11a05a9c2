/*
 * Turns a stored Feature into the cursor's value type T.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

interface FromFeatureConverter<T> {
	T fromSerializedFeature(Feature f);
}
