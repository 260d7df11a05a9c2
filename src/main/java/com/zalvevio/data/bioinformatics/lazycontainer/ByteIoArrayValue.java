package com.zalvevio.data.bioinformatics.lazycontainer;

/**
 * Saved state of ByteIoArray: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ByteIoArrayValue extends AbstractIoArrayValue {

    private static final long serialVersionUID = 1L;

    public byte defaultValue;
    public byte[][] eagerBlocks;
}
