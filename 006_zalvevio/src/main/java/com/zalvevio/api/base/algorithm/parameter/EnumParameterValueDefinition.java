/*
 * Describes a string parameter whose allowed values are the constant names of an enum. The names
 * are stored as an array, shown as text by getDefinition, and written and restored as a bean
 * value.
 */
package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.data.framework.algorithm.EnumParameterValueDefinitionBeanValue;

import java.io.ObjectStreamException;
import java.util.Arrays;

public class EnumParameterValueDefinition implements ParameterValueDefinition<String>, ClcBean {

	private String[] values;

	public EnumParameterValueDefinition() {
	}

	/**
	 * Stores the constants' names in declaration order; for an enum {A, B} the array is ["A", "B"]
	 * and getDefinition returns "[A, B]".
	 */
	public <E extends Enum<E>> EnumParameterValueDefinition(Class<E> enumClass) {
		E[] enumConstants = enumClass.getEnumConstants();
		values = new String[enumConstants.length];
		for (int i = 0; i < enumConstants.length; i++) {
			E e = enumConstants[i];
			values[i] = e.name();
		}
	}

	@Override
	public String getDefinition() {
		// After the no-argument constructor, values is null and this returns "null".
		return Arrays.toString(values);
	}

	public String[] getValues() {
		// Returns the array itself, so any change the caller makes also changes this definition.
		return values;
	}

	public void setValues(String[] values) {
		this.values = values;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		EnumParameterValueDefinitionBeanValue val = new EnumParameterValueDefinitionBeanValue();
		// The same array is shared with the serialized value rather than copied.
		val.values = values;
		return val;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		this.values = ((EnumParameterValueDefinitionBeanValue) value).values;
	}

}
