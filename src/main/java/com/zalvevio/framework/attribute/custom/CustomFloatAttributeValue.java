package com.zalvevio.framework.attribute.custom;

/**
 * Saved state of CustomFloatAttribute: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CustomFloatAttributeValue extends CustomAttributeValue {

    private static final long serialVersionUID = 1L;

    public Float minValue;
    public Float maxValue;
    public boolean isBounded;
}
