package com.zalvevio.framework.attribute.custom;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state shared by all custom attributes: AbstractCustomAttribute's writeReplaceCustomAttribute
 * fills these fields and its restoreStateCustomAttribute reads them back.
 */
public abstract class CustomAttributeValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String description;
    public String classKey;
    public int sortKey;
    public boolean notDerivable;
    public boolean hidden;
}
