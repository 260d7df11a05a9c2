package com.zalvevio.data.search;

import com.zalvevio.api.free.framework.searching.SearchDescriptor;
import com.zalvevio.api.free.framework.searching.SearchType;
import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of SearchExpressionImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SearchExpressionValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String containerID;
    public List<SearchDescriptor> descriptors;
    public SearchType searchableType;
}
