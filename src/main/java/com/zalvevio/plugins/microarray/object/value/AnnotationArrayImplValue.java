package com.zalvevio.plugins.microarray.object.value;

import com.zalvevio.data.AbstractValue;

import java.util.Map;

/**
 * Saved state of AnnotationArrayImpl in the older form; its restoreState converts it to the newer one.
 */
public class AnnotationArrayImplValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Map<Object, Object> annotation;
    public long creationVersion;
    public String description;
    public Object history;
    public String id;
    public String name;
    public String columnsUniqueId;
    public int columnsId;
    public int rowCount;
}
