package com.zalvevio.data.bioinformatics.sequencecluster;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of AbstractPairedLocalAlignment: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PackedPairedEndLocalAlignmentValue2 extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object leftAlignment;
    public int leftSequenceLength;
    public int leftSequenceNameLength;
    public int multiMatchCount;
    public Object rightAlignment;
    public Object sequence;
}
