package com.zalvevio.data.bioinformatics.lazycontainer;

/**
 * Saved state of LongIoArray: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LongIoArrayValue extends AbstractIoArrayValue {

    private static final long serialVersionUID = 1L;

    public long defaultValue;
    public long[][] eagerBlocks;
}
