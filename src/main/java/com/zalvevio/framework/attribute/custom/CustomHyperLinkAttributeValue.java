package com.zalvevio.framework.attribute.custom;

/**
 * Saved state of CustomHyperLinkAttribute: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CustomHyperLinkAttributeValue extends CustomAttributeValue {

    private static final long serialVersionUID = 1L;
}
