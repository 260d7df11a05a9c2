package com.zalvevio.data.framework.algorithm;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SimpleParameterValueDefinitionBean: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SimpleParameterValueDefinitionBeanValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String definition;
}
