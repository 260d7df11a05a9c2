/*
 * Holds the results of several separate analyses plus two size figures as public fields, with no
 * logic of its own.
 */
package com.zalvevio.data.bioinformatics.sequences.qc;

import com.zalvevio.data.AbstractValue;
import com.zalvevio.genomics.base.algo.qc.analysis.BasicAnalysis;
import com.zalvevio.genomics.base.algo.qc.analysis.DuplSeqAnalysis;
import com.zalvevio.genomics.base.algo.qc.analysis.KmerAnalysis;
import com.zalvevio.genomics.base.algo.qc.analysis.QualityAnalysis;

/**
 * Saved state of NgsQcAnalysisDataItem: its writeReplace fills these fields and its restoreState reads them back.
 */
public class NgsQcAnalysisDataItemValue extends AbstractValue {

    /**
     * Java serialization matches saved data by this id, so changing it makes earlier saved items
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    public BasicAnalysis basicAnalysis;
    /**
     * A long rather than an int, so a summed length over many sequences can pass the int range
     * without wrapping.
     */
    public long cumSeqLengthsInInputSeqLists;
    public DuplSeqAnalysis duplSeqAnalysis;
    public KmerAnalysis kmerAnalysis;
    public int maxConsideredSequenceLength;
    public QualityAnalysis qualityAnalysis;
}
