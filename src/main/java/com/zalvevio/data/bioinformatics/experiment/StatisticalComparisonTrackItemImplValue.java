package com.zalvevio.data.bioinformatics.experiment;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of StatisticalComparisonTrackItemImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class StatisticalComparisonTrackItemImplValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object[] annotations;
    public double bonferroniCorrectedPValue;
    public double fdrCorrectedPValue;
    public double foldChange;
    public double log2FoldChange;
    public double maxGroupMeans;
    public String name;
    public double pValue;
    public Region region;
}
