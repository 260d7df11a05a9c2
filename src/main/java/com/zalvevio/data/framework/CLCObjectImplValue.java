package com.zalvevio.data.framework;

import com.zalvevio.data.AbstractValue;
import java.util.Map;

/**
 * Saved state of AbstractClcObject: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CLCObjectImplValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Map<Object, Object> annotation;
    public long creationVersion;
    public String description;
    public Object history;
    public String id;
    public String name;
}
