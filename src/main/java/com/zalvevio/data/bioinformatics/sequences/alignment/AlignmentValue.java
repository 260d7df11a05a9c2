package com.zalvevio.data.bioinformatics.sequences.alignment;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of AlignmentImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AlignmentValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int[][] indices;
    public Object[] sequences;
}
