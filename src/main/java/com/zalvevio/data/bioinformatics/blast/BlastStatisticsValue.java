package com.zalvevio.data.bioinformatics.blast;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of BlastStatistics: its writeReplace fills these fields and its restoreState reads them back.
 */
public class BlastStatisticsValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public long dbLen;
    public int dbNum;
    public double effSpace;
    public double entropy;
    public int hspLen;
    public double kappa;
    public double lambda;
}
