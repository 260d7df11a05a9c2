package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.data.framework.algorithm.BooleanParameterValueDefinitionBeanValue;

import java.io.ObjectStreamException;

/**
 * Carries no state, so serialization writes an empty value object and restoreState has nothing to
 * read back.
 */
public class BooleanParameterValueDefinition implements ParameterValueDefinition<Boolean>, ClcBean
{

	public String getDefinition()
	{
		return "";
	}

	/**
	 * Create a new BooleanParameterValueDefinition, one of the classes that
	 * contains formal information about a paramter; in this case the valid range
	 * for a boolean parameter ( {@code true}/{@code false }).
	 */
	public BooleanParameterValueDefinition()
	{

	}

	public Object writeReplace() throws ObjectStreamException
	{
		return new BooleanParameterValueDefinitionBeanValue();
	}

	public void restoreState(Object state) throws ObjectStreamException
	{
		
	}

}
