package com.zalvevio.data.bioinformatics.gis.track;

/**
 * Saved state of a persisted object; it carries no fields of its own.
 */
public class FeatureContainerTrackletValue extends AbstractLazyTrackletValue {

    private static final long serialVersionUID = 1L;
}
