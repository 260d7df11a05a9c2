/*
 * Wraps a FeatureAnnotator as Mapper objects so it can be passed where a Mapper is expected: one
 * mapper reads a value out of a Feature, and the other builds a Feature from a value.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

public final class FeatureAnnotatorTools
{
    /**
     * Holds static helpers only and is never instantiated.
     */
    private FeatureAnnotatorTools()
    {

    }

    public static <T> Mapper<Feature,T> getFromFeatureMapper(final FeatureAnnotator<T> annotator)
    {
        return new Mapper<Feature, T>() {
            @Override
            public T getMappingOf(Feature object) {
                return annotator.extract(object);
            }
        };
    }

    public static <T> Mapper<T,Feature> getToFeatureMapper(final FeatureAnnotator<T> annotator)
    {
        return new Mapper<T, Feature>() {
            @Override
            public Feature getMappingOf(T object) {
                return annotator.createAnnotated(object);
            }
        };
    }
}
