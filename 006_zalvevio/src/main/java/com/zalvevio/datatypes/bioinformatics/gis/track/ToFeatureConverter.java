/*
 * Declares one conversion turning a value of type T into a Feature.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

interface ToFeatureConverter<T> {
    
    public Feature asSerializedFeature(T artReadLast);
}
