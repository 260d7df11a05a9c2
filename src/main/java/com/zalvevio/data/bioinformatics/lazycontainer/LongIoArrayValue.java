package com.zalvevio.data.bioinformatics.lazycontainer;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of LongIoArray: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LongIoArrayValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public long defaultValue;
    public long[][] eagerBlocks;
}
