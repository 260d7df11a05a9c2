package com.zalvevio.data.bioinformatics.lazycontainer;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of ByteIoArray: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ByteIoArrayValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public byte defaultValue;
    public byte[][] eagerBlocks;
}
