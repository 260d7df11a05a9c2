package com.zalvevio.data.framework;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of ClcString: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CLCStringValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String text;
}
