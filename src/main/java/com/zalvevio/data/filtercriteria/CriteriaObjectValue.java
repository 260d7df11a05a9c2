package com.zalvevio.data.filtercriteria;

import com.zalvevio.api.clc.filter.FilterCriteria;
import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.List;

/**
 * Saved state of FilterCriteriaObjectImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CriteriaObjectValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List<FilterCriteria> criterias;
    public boolean matchAll;
}
