package com.zalvevio.data.bioinformatics.sequencecluster;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of LazySequenceClusterGlobalAlignment: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LazySequenceClusterGlobalAlignmentValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object alignToMain;
    public Object firstMatchToConsiderOpening;
    public Object lastMatchToConsiderClosing;
    public int maxCoverage;
    public int maxPairendDistance;
}
