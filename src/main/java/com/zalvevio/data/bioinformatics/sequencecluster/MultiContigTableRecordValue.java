package com.zalvevio.data.bioinformatics.sequencecluster;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of MultiContigTableRecord: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MultiContigTableRecordValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public double averageCoverage;
    public long lenConsensus;
    public long numReads;
}
