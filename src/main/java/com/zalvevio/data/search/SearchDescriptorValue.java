package com.zalvevio.data.search;

import com.zalvevio.api.free.framework.searching.SearchAttribute;
import com.zalvevio.api.free.framework.searching.SearchValue;
import com.zalvevio.api.free.framework.searching.SearchValueComparator;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SearchDescriptorImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SearchDescriptorValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public SearchAttribute att;
    public SearchValueComparator comp;
    public SearchValue val;
}
