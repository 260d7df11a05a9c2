package com.zalvevio.data.util;

import com.zalvevio.data.AbstractValue;
import java.util.Map;
import java.util.Set;

/**
 * Saved state of RelationImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class RelationImplValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Map a2bs;
    public Set as;
    public Map b2as;
    public Set bs;
}
