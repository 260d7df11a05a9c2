package com.zalvevio.data.bioinformatics.lazycontainer;

/**
 * Saved state of ShortIoArray: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ShortIoArrayValue extends AbstractIoArrayValue {

    private static final long serialVersionUID = 1L;

    public short defaultValue;
    public short[][] eagerBlocks;
}
