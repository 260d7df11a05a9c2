package com.zalvevio.data.search;

import com.zalvevio.api.free.framework.searching.SearchExpression;
import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Saved state of PersistenceModelSearchObject: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PersistenceModelSearchObjectValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public SearchExpression expression;
}
