package com.zalvevio.data.bioinformatics.lazycontainer;

/**
 * Saved state of BooleanIoArray: its writeReplace fills these fields and its restoreState reads them back.
 */
public class BooleanIoArrayValue extends AbstractIoArrayValue {

    private static final long serialVersionUID = 1L;

    public boolean defaultValue;
}
