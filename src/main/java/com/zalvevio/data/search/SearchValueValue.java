package com.zalvevio.data.search;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SearchValueImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SearchValueValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String description;
    public String value;
}
