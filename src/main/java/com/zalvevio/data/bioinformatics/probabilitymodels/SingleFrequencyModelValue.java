package com.zalvevio.data.bioinformatics.probabilitymodels;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SingleFrequencyModel: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SingleFrequencyModelValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public double[] frequency;
    public String name;
}
