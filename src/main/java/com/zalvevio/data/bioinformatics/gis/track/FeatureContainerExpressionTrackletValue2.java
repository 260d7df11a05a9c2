package com.zalvevio.data.bioinformatics.gis.track;

/**
 * Saved state of FeatureContainerExpressionTracklet: its writeReplace fills these fields and its restoreState reads them back.
 */
public class FeatureContainerExpressionTrackletValue2 extends AbstractLazyTrackletValue {

    private static final long serialVersionUID = 1L;

    public Object fcStatsDataEager;
    public int fcStatsDataId;
    public boolean fcStatsDataIsEager;
    public String fcStatsDataUniqueId;
    public double maxExprValue;
    public double minExprValue;
}
