package com.zalvevio.data.bioinformatics.lazycontainer;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of FloatIoArray: its writeReplace fills these fields and its restoreState reads them back.
 */
public class FloatIoArrayValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public float defaultValue;
    public float[][] eagerBlocks;
}
