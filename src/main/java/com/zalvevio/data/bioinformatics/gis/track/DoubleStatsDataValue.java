package com.zalvevio.data.bioinformatics.gis.track;

/**
 * Saved state of DoubleStatsData: its writeReplace fills these fields and its restoreState reads them back.
 */
public class DoubleStatsDataValue extends AbstractStatsDataValue {

    private static final long serialVersionUID = 1L;

    public double max;
    public double[] maximums;
    public double min;
    public double[] minimums;
}
