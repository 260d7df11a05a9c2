package com.zalvevio.data.bioinformatics.sequences.position;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SimplePosition: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SimplePositionValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int position;
}
