package com.zalvevio.data.bioinformatics.lazycontainer;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of AbstractLazyIoListBlock: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AbstractLazyIoListBlockValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object[] elements;
    public int size;
}
