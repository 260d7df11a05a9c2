package com.zalvevio.data.framework.algorithm;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of DoubleParameterValueDefinitionBean: its writeReplace fills these fields and its restoreState reads them back.
 */
public class DoubleParameterValueDefinitionBeanValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Double max;
    public boolean maxInclusive;
    public Double min;
    public boolean minInclusive;
}
