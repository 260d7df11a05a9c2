/*
 * Value definition for boolean parameters that carries no state. Its definition text is empty, it
 * serializes as a fresh bean value, and restoreState has nothing to restore.
 */
package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.data.framework.algorithm.BooleanParameterValueDefinitionBeanValue;

import java.io.ObjectStreamException;

public class BooleanParameterValueDefinition implements ParameterValueDefinition<Boolean>, ClcBean {

	@Override
	public String getDefinition() {
		return "";
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		return new BooleanParameterValueDefinitionBeanValue();
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
	}
}
