package com.zalvevio.data.bioinformatics.probabilitymodels;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of HmmTransition: its writeReplace fills these fields and its restoreState reads them back.
 */
public class HmmTransitionValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int dstState;
    public double probability;
    public int srcState;
}
