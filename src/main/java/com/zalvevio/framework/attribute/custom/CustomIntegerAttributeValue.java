package com.zalvevio.framework.attribute.custom;

/**
 * Saved state of CustomIntegerAttribute: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CustomIntegerAttributeValue extends CustomAttributeValue {

    private static final long serialVersionUID = 1L;

    public Integer minValue;
    public Integer maxValue;
    public boolean isBounded;
}
