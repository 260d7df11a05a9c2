package com.zalvevio.data.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of LazySequenceClusterGlobalAlignment: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LeanGlobalAlignmentValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public double averageCoverage;
    public double averagePairedEndDistance;
    public IoArray.Int firstMatchToConsiderOpening;
    public int[] gaps;
    public IoArray.Int lastMatchToConsiderClosing;
    public int maxCoverage;
    public int maxPairedEndDistance;
    public int minCoverage;
    public int minPairedEndDistance;
    public int wrapLengthExcludeEnds;
    public int wrapLengthIncludeEnds;
}
