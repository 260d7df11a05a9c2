package com.zalvevio.data.framework.algorithm;

import com.zalvevio.api.base.algorithm.parameter.ParameterValueDefinition;
import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of ParameterBean: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ParameterBeanValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String longDescription;
    public boolean mandatory;
    public String option;
    public String role;
    public String shortDescription;
    public Class type;
    public ParameterValueDefinition valueDefinition;
    public List values;
}
