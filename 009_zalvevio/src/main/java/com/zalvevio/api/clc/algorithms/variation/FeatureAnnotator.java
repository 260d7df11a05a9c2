/*
 * Converts between a Feature and a value of type T, in both directions.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

public interface FeatureAnnotator<T>
{
    public T extract(Feature feature);
    public Feature createAnnotated(T value);
}
