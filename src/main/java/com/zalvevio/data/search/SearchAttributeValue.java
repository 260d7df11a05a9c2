package com.zalvevio.data.search;

import com.zalvevio.api.free.framework.searching.SearchValueDomain;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SearchAttributeImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SearchAttributeValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String description;
    public SearchValueDomain domain;
    public String identifier;
}
