package com.zalvevio.data.framework.algorithm;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of a persisted object; it carries no fields of its own.
 */
public class LongParameterValueDefinitionBeanValue extends AbstractValue {

    private static final long serialVersionUID = 1L;
}
