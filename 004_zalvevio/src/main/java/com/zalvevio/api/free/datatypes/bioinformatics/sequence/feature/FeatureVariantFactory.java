package com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

/**
 * Factory to create features from variants.
 */
public class FeatureVariantFactory {

    /**
     * Create a variant feature
     * 
     * @param variant
     *            the variant to wrap
     * @return a feature containing the variant
     */
    public static Feature createFeatureVariant(Variant variant) {
        // The feature holds the given variant. getVariantFromFeature returns it through
        // Feature.getVariant.
        return new Feature(variant);
    }

    /**
     * Get the variant from a feature containing a variant
     * 
     * @param feature
     *            the feature containing a variant
     * @return the variant of the feature
     */
    public static Variant getVariantFromFeature(Feature feature) {
        return feature.getVariant();
    }

}
