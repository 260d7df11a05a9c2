package com.zalvevio.framework.attribute.custom;

import java.util.List;

/**
 * Saved state of CustomStringEnumAttribute: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CustomStringEnumAttributeValue extends CustomAttributeValue {

    private static final long serialVersionUID = 1L;

    public List<String> values;
}
