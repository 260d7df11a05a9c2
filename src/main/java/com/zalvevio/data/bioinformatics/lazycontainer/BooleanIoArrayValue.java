package com.zalvevio.data.bioinformatics.lazycontainer;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of BooleanIoArray: its writeReplace fills these fields and its restoreState reads them back.
 */
public class BooleanIoArrayValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public boolean defaultValue;
}
