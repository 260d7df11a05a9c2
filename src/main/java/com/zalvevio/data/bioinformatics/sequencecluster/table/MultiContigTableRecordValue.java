package com.zalvevio.data.bioinformatics.sequencecluster.table;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of MultiContigTableRecord: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MultiContigTableRecordValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public double averageCoverage;
    public String clusterName;
    public long lenConsensus;
    public long lenReference;
    public long numReads;
    public String refCommonName;
    public String refLatinName;
    public String referenceName;
}
