package com.zalvevio.data.bioinformatics.variant;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of Replacement: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ReplacementValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public byte[] alternativeSymbols;
    public byte[] referenceSymbols;
}
