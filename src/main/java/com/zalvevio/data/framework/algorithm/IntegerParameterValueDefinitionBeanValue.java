package com.zalvevio.data.framework.algorithm;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of IntegerParameterValueDefinitionBean: its writeReplace fills these fields and its restoreState reads them back.
 */
public class IntegerParameterValueDefinitionBeanValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Integer max;
    public Integer min;
}
