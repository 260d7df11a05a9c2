package com.zalvevio.data.bioinformatics.sequences.symbol;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of LazySymbolBlock: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LazySymbolBlockValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public byte[] bytes;
}
