package com.zalvevio.data.bioinformatics.sequences.feature;

/**
 * Saved state of a persisted object; it carries no fields of its own.
 */
public class LazyFullFeatureContainerValue extends FullFeatureContainerValue {

    private static final long serialVersionUID = 1L;
}
