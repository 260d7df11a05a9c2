package com.zalvevio.data.bioinformatics.lazycontainer;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of AbstractIoArray: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AbstractIoArrayValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int blockSize;
    public int[] lazyRefIds;
    public String[] lazyRefUniqueIds;
    public int length;
}
