package com.zalvevio.data.bioinformatics.gis.track;

/**
 * Saved state of a persisted object; it adds no fields to AbstractClcObjectTrackletValue.
 */
public class SequenceFeatureTrackletValue extends AbstractClcObjectTrackletValue {

    private static final long serialVersionUID = 1L;
}
