package com.zalvevio.data.bioinformatics.lazycontainer;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of DoubleIoArray: its writeReplace fills these fields and its restoreState reads them back.
 */
public class DoubleIoArrayValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public double defaultValue;
    public double[][] eagerBlocks;
}
