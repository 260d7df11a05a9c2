package com.zalvevio.data.framework.algorithm;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of EnumParameterValueDefinition: its writeReplace fills these fields and its restoreState reads them back.
 */
public class EnumParameterValueDefinitionBeanValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String[] values;
}
