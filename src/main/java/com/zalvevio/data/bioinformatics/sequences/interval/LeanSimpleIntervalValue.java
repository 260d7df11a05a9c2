package com.zalvevio.data.bioinformatics.sequences.interval;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SimpleInterval: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LeanSimpleIntervalValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int end;
    public int start;
    public byte strand;
}
