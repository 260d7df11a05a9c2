package com.zalvevio.data.bioinformatics.gis.track;

/**
 * Saved state of a persisted object; it adds no fields to AbstractLazyTrackletValue.
 */
public class VariantFeatureContainerTrackletValue extends AbstractLazyTrackletValue {

    private static final long serialVersionUID = 1L;
}
