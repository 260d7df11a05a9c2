package com.zalvevio.data.bioinformatics.lazycontainer;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of IntIoArray: its writeReplace fills these fields and its restoreState reads them back.
 */
public class IntIoArrayValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int defaultValue;
    public int[][] eagerBlocks;
}
