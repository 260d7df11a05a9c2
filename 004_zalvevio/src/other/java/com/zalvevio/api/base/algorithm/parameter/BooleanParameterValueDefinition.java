/*
 * A stateless value definition for Boolean parameters: its definition text is empty, serialization
 * replaces it with a fresh bean value, and restoring reads nothing.
 */
package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.data.framework.algorithm.BooleanParameterValueDefinitionBeanValue;

import java.io.ObjectStreamException;

public class BooleanParameterValueDefinition
    implements ParameterValueDefinition<Boolean>,
               ClcBean {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDefinition() {
        return "";
    }

    /**
     * With no fields to carry, every instance serializes to an equivalent empty value object.
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        return new BooleanParameterValueDefinitionBeanValue();
    }

    @Override
    public void restoreState(Object obj) throws ObjectStreamException {
        // nothing to restore
    }

}
