package com.zalvevio.data.bioinformatics.variant;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of Deletion: its writeReplace fills these fields and its restoreState reads them back.
 */
public class DeletionValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int deletionLength;
    public byte[] referenceSymbols;
}
