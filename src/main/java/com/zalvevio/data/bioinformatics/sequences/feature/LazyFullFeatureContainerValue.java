package com.zalvevio.data.bioinformatics.sequences.feature;

/**
 * Saved state of a persisted object; it adds no fields to FullFeatureContainerValue.
 */
public class LazyFullFeatureContainerValue extends FullFeatureContainerValue {

    private static final long serialVersionUID = 1L;
}
