package com.zalvevio.data.search;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.free.framework.searching.SearchValueComparator;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SearchValueDomainImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SearchValueDomainValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public SearchValueComparator[] comparators;
    public CustomAttribute customAttribute;
    public String description;
    public Class validatorFunction;
}
