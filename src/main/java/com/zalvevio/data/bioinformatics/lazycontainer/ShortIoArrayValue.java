package com.zalvevio.data.bioinformatics.lazycontainer;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of ShortIoArray: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ShortIoArrayValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public short defaultValue;
    public short[][] eagerBlocks;
}
