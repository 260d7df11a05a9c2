package com.zalvevio.data.bioinformatics.sequencecluster;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of MatchListGlobalAlignment: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MatchListGlobalAlignmentPackedValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Double averageCoverage;
    public int[] firstMatchToConsiderOpening;
    public int[] gaps;
    public int[] lastMatchToConsiderClosing;
    public int wrapLengthExcludeEnds;
    public int wrapLengthIncludeEnds;
}
