package com.zalvevio.data.util;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of ClcKeyValue: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CLCKeyValueValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object key;
    public Object value;
}
