package com.zalvevio.data.bioinformatics.sequences.interval;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of BetweenInterval: its writeReplace fills these fields and its restoreState reads them back.
 */
public class BetweenIntervalValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object firstPos;
    public Object lastPos;
    public int strand;
}
