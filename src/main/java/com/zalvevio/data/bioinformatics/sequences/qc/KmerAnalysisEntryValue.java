package com.zalvevio.data.bioinformatics.sequences.qc;

import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of KmerAnalysisEntry: its writeReplace fills these fields and its restoreState reads them back.
 */
public class KmerAnalysisEntryValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public IndexedCounts baseWiseDistribution;
    public double expectedProbability;
    public byte[] symbols;
}
