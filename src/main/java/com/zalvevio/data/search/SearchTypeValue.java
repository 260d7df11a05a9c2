package com.zalvevio.data.search;

import com.zalvevio.api.free.framework.searching.SearchAttribute;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SearchTypeImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SearchTypeValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public SearchAttribute[] attributes;
    public String description;
    public Class<?>[] types;
}
