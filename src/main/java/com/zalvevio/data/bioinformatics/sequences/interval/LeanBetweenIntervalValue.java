package com.zalvevio.data.bioinformatics.sequences.interval;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of BetweenInterval: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LeanBetweenIntervalValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int pos;
    public byte strand;
}
