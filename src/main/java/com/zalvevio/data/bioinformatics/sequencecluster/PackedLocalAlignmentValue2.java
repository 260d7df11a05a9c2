package com.zalvevio.data.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of PackedLocalAlignment: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PackedLocalAlignmentValue2 extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public byte flags;
    public int length;
    public Object mainData;
    public int mainShift;
    public Object matchData;
    public int matchShift;
    public int multiMatchCount;
    public short readGroupIndex;
    public BasicSequence sequence;
    public int step;
}
