/*
 * Converts one Feature into a track value of type T per call.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

interface FeatureMapper<T> {
    T convert(Feature f);
}
