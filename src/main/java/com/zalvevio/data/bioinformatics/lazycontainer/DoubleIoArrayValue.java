package com.zalvevio.data.bioinformatics.lazycontainer;

/**
 * Saved state of DoubleIoArray: its writeReplace fills these fields and its restoreState reads them back.
 */
public class DoubleIoArrayValue extends AbstractIoArrayValue {

    private static final long serialVersionUID = 1L;

    public double defaultValue;
    public double[][] eagerBlocks;
}
