package com.zalvevio.data.framework;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of LazyReferenceMap: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LazyReferenceMapValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int[] ids;
    public Object[] keys;
    public String[] uniqueIds;
}
