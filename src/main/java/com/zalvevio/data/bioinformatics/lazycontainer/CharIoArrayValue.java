package com.zalvevio.data.bioinformatics.lazycontainer;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of CharIoArray: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CharIoArrayValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public char defaultValue;
    public char[][] eagerBlocks;
}
