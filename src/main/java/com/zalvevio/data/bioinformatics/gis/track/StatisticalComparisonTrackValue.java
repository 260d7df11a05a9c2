package com.zalvevio.data.bioinformatics.gis.track;

/**
 * Saved state of StatisticalComparisonTrackImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class StatisticalComparisonTrackValue extends AbstractTrackValue {

    private static final long serialVersionUID = 1L;

    public String factor;
    public int nonTrackItemsId;
    public String nonTrackItemsUniqueId;
    public String pairwiseFactorLeft;
    public String pairwiseFactorRight;
    public String view;
}
