package com.zalvevio.data.bioinformatics.sequencecluster;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of PackedPairedEndLocalAlignment: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PackedPairedEndLocalAlignmentValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int leftSequenceLength;
    public int leftSequenceNameLength;
    public int length;
    public Object mainData;
    public int mainShift;
    public Object matchData;
    public int matchShift;
    public int multiMatchCount;
    public Object sequence;
}
