package com.zalvevio.data.framework;

/**
 * Saved state of BatchLogTable: its writeReplace fills these fields and its restoreState reads them back.
 */
public class BatchLogTableValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public Object[] log;
}
