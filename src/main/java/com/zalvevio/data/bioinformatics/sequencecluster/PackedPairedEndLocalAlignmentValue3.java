package com.zalvevio.data.bioinformatics.sequencecluster;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of PackedPairedEndLocalAlignment: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PackedPairedEndLocalAlignmentValue3 extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public byte flags;
    public MutableLocalAlignment leftAlignment;
    public int leftSequenceLength;
    public int leftSequenceNameLength;
    public int multiMatchCount;
    public short readGroupIndex;
    public MutableLocalAlignment rightAlignment;
    public BasicSequence sequence;
}
