package com.zalvevio.data.framework.algorithm;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of LongParameterValueDefinitionBean: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LongParameterValueDefinitionBeanValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Long max;
    public Long min;
}
