package com.zalvevio.data.bioinformatics.sequences.position;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of UncertainPosition: its writeReplace fills these fields and its restoreState reads them back.
 */
public class UncertainPositionValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int max;
    public int min;
}
