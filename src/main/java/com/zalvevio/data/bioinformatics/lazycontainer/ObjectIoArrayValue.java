package com.zalvevio.data.bioinformatics.lazycontainer;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of ObjectIoArray: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ObjectIoArrayValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Class<?> componentType;
    public Object defaultValue;
    public Object[][] eagerBlocks;
}
