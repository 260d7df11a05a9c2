package com.zalvevio.data.framework;

import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.data.AbstractValue;
import java.util.Map;

/**
 * Saved state of ClcObjectTransientClosureLazyObjects: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ClcObjectTransientClosureLazyObjectsValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public ClcObjectHolder holder;
    public Map<String, Object> lazyObjects;
}
