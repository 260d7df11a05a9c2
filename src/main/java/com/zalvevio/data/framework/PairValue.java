package com.zalvevio.data.framework;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of Pair: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PairValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object left;
    public Object right;
}
