package com.zalvevio.data.bioinformatics.gis.track;

/**
 * Saved state of FeatureContainerExpressionTracklet: its writeReplace fills these fields and its restoreState reads them back.
 */
public class FeatureContainerExpressionTrackletValue extends AbstractLazyTrackletValue {

    private static final long serialVersionUID = 1L;

    public double maxExprValue;
    public double minExprValue;
}
