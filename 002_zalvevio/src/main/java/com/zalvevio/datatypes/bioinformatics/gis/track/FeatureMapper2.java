/*
 * Converts one item of type T into a Feature.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

interface FeatureMapper2<T> {

	Feature map(T item);

}
