package com.zalvevio.data.bioinformatics.lazycontainer;

/**
 * Saved state of CharIoArray: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CharIoArrayValue extends AbstractIoArrayValue {

    private static final long serialVersionUID = 1L;

    public char defaultValue;
    public char[][] eagerBlocks;
}
