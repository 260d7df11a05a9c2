package com.zalvevio.data.util;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of InsertPermutation: its writeReplace fills these fields and its restoreState reads them back.
 */
public class InsertPermutationValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int insertedIndex;
    public int length;
}
