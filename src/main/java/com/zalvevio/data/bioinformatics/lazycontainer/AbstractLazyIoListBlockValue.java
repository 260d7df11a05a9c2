package com.zalvevio.data.bioinformatics.lazycontainer;

import com.zalvevio.data.AbstractValue;

/**
 * Base of the saved states of several object types: their writeReplace fills these fields and their restoreState reads them back.
 */
public class AbstractLazyIoListBlockValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object[] elements;
    public int size;
}
