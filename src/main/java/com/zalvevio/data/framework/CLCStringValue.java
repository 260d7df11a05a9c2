package com.zalvevio.data.framework;

/**
 * Saved state of ClcString: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CLCStringValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public String text;
}
