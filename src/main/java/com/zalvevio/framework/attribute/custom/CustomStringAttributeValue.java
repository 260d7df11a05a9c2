package com.zalvevio.framework.attribute.custom;

/**
 * Saved state of CustomStringAttribute: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CustomStringAttributeValue extends CustomAttributeValue {

    private static final long serialVersionUID = 1L;
}
