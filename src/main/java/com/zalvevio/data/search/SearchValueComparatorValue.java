package com.zalvevio.data.search;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SearchValueComparatorImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SearchValueComparatorValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String description;
    public String identifier;
}
