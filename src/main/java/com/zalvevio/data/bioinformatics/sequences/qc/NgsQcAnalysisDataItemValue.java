package com.zalvevio.data.bioinformatics.sequences.qc;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of NgsQcAnalysisDataItem: its writeReplace fills these fields and its restoreState reads them back.
 */
public class NgsQcAnalysisDataItemValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object basicAnalysis;
    public long cumSeqLengthsInInputSeqLists;
    public Object duplSeqAnalysis;
    public Object kmerAnalysis;
    public int maxConsideredSequenceLength;
    public Object qualityAnalysis;
}
