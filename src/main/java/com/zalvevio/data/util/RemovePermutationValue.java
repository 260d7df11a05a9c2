package com.zalvevio.data.util;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of RemovePermutation: its writeReplace fills these fields and its restoreState reads them back.
 */
public class RemovePermutationValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int length;
    public int removedIndex;
}
