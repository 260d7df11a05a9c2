package com.zalvevio.data.bioinformatics.lazycontainer;

import com.zalvevio.data.AbstractValue;

/**
 * Base of the saved states of several object types: their writeReplace fills these fields and their restoreState reads them back.
 */
public class AbstractLazyIoListValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int[] blockSizes;
    public int[] lazyReferenceIds;
    public String[] lazyReferenceUIDs;
    public int maxBlockSize;
    public int size;
}
