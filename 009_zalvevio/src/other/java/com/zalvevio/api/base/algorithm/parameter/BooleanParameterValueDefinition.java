/*
 * Describes a boolean parameter's allowed values with a fixed definition text; for serialization
 * it is swapped for a new BooleanParameterValueDefinitionBeanValue, and restoring reads nothing
 * because the class has no fields.
 */
package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.data.framework.algorithm.BooleanParameterValueDefinitionBeanValue;

import java.io.ObjectStreamException;

public class BooleanParameterValueDefinition implements ParameterValueDefinition, ClcBean {
	
    @Override
    public String getDefinition() {
        return "";
    }
    
    /*
     * Java serialization methods 
     */
    
    public Object writeReplace() throws ObjectStreamException {
        return new BooleanParameterValueDefinitionBeanValue();
    }
    
    public void restoreState(Object obj) throws ObjectStreamException {
        // no state to restore
    }
}
