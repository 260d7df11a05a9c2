/*
 * Carries a parameter value definition as one plain string and serializes by swapping itself for a
 * SimpleParameterValueDefinitionBeanValue holding that string, which restoreState reads back.
 */
package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.data.framework.algorithm.SimpleParameterValueDefinitionBeanValue;

import java.io.ObjectStreamException;

/**
 * A parameter value definition that holds its definition as a plain string.
 */
public class SimpleParameterValueDefinitionBean<T> implements ParameterValueDefinition<T>, ClcBean
{
	private String definition;

	public SimpleParameterValueDefinitionBean()
	{

	}

	public SimpleParameterValueDefinitionBean(String definition)
	{
		this.definition = definition;
	}

	public String getDefinition()
	{
		return definition;
	}

	public void setDefinition(String definition)
	{
		this.definition = definition;
	}

	public Object writeReplace() throws ObjectStreamException
	{
		SimpleParameterValueDefinitionBeanValue v = new SimpleParameterValueDefinitionBeanValue();
		v.definition = definition;
		return v;
	}

	public void restoreState(Object state) throws ObjectStreamException
	{

		// Throws ClassCastException if given anything other than the value object writeReplace
		// produces.
		SimpleParameterValueDefinitionBeanValue v = (SimpleParameterValueDefinitionBeanValue) state;
		definition = v.definition;
	}

}
