package com.zalvevio.data.bioinformatics.variant;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SequenceAlteration: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SequenceAlterationValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int end;
    public int start;
}
