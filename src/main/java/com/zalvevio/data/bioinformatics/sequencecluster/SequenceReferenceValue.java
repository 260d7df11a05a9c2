package com.zalvevio.data.bioinformatics.sequencecluster;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of PackedLocalAlignment: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SequenceReferenceValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int[] reference;
    public Object sequence;
    public int step;
}
