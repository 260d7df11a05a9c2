package com.zalvevio.data.bioinformatics.sequences.symbol;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of AbstractSubSymbolContainer: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SubSymbolContainerValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int start;
}
