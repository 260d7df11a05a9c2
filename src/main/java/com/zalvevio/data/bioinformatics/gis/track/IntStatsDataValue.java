package com.zalvevio.data.bioinformatics.gis.track;

/**
 * Saved state of IntStatsData: its writeReplace fills these fields and its restoreState reads them back.
 */
public class IntStatsDataValue extends AbstractStatsDataValue {

    private static final long serialVersionUID = 1L;

    public int max;
    public int[] maximums;
    public int min;
    public int[] minimums;
}
