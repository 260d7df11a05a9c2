package com.zalvevio.data.bioinformatics.sequencecluster;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of PackedPairedEndSplicedLocalAlignment: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PackedPairedEndSplicedLocalAlignmentImplValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int[] childSeparators;
    public Object[] children;
    public int leftSequenceLength;
    public int leftSequenceNameLength;
    public int multiMatchCount;
    public Object sequence;
}
