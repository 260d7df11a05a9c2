package com.zalvevio.data.bioinformatics.lazycontainer;

/**
 * Saved state of IntIoArray: its writeReplace fills these fields and its restoreState reads them back.
 */
public class IntIoArrayValue extends AbstractIoArrayValue {

    private static final long serialVersionUID = 1L;

    public int defaultValue;
    public int[][] eagerBlocks;
}
