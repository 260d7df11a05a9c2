package com.zalvevio.data.bioinformatics.gis.track;

/**
 * Saved state of VariantTrackImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class VariantTrackValue extends AbstractTrackValue {

    private static final long serialVersionUID = 1L;

    public double version;
}
