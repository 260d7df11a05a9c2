package com.zalvevio.data.referencedata;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of ElementItem: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ElementItemValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String name;
    public String path;
}
