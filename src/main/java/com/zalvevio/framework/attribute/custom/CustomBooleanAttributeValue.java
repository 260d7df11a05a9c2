package com.zalvevio.framework.attribute.custom;

/**
 * Saved state of CustomBooleanAttribute: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CustomBooleanAttributeValue extends CustomAttributeValue {

    private static final long serialVersionUID = 1L;
}
