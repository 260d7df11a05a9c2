package com.zalvevio.data.bioinformatics.lazycontainer;

/**
 * Saved state of FloatIoArray: its writeReplace fills these fields and its restoreState reads them back.
 */
public class FloatIoArrayValue extends AbstractIoArrayValue {

    private static final long serialVersionUID = 1L;

    public float defaultValue;
    public float[][] eagerBlocks;
}
