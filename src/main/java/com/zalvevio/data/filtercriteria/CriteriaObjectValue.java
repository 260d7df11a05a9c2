package com.zalvevio.data.filtercriteria;

import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of FilterCriteriaObjectImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CriteriaObjectValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public List criterias;
    public boolean matchAll;
}
