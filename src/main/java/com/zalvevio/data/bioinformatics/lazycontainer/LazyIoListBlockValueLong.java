package com.zalvevio.data.bioinformatics.lazycontainer;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of LazyIoListBlockLong: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LazyIoListBlockValueLong extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public long[] elements;
}
