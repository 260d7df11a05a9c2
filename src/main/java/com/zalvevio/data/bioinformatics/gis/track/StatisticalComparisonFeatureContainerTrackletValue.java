package com.zalvevio.data.bioinformatics.gis.track;

import java.util.Map;

/**
 * Saved state of StatisticalComparisonFeatureContainerTracklet: its writeReplace fills these fields and its restoreState reads them back.
 */
public class StatisticalComparisonFeatureContainerTrackletValue extends AbstractLazyTrackletValue {

    private static final long serialVersionUID = 1L;

    public Map<String, Double> maxValues;
    public Map<String, Double> minValues;
}
