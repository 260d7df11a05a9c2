package com.zalvevio.data.bioinformatics.lazycontainer;

/**
 * Saved state of ObjectIoArray: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ObjectIoArrayValue extends AbstractIoArrayValue {

    private static final long serialVersionUID = 1L;

    public Class componentType;
    public Object defaultValue;
    public Object[][] eagerBlocks;
}
