package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.framework.algorithm.ParameterBeanValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * A Bean implementation of an off-line/pure java parameter-object for algorithms and
 * other purposes. It is serializable through a replacement value object.
 */
public class ParameterBean<T> implements Parameter<T>, Replaceable
{

	private String option;
	private String shortDescription;
	private String longDescription;
	private ParameterValueDefinition<? super T> valueDefinition;
	private boolean mandatory;
	/**
	 * Null after the no-arg constructor until setValues, setValue or restoreState assigns it;
	 * getValue and toString allow for that.
	 */
	private List<T> values;
	private Class<T> type;

	/**
	 * Create a new ParameterBean.
	 */
	public ParameterBean()
	{

	}

	/**
	 * Create a new ParameterBean with a value list.
	 */
	public ParameterBean(String option, String shortDescription, String longDescription, ParameterValueDefinition<? super T> valueDefinition,
			boolean mandatory, List<T> values, Class<T> type)
	{
		super();
		this.option = option;
		this.shortDescription = shortDescription;
		this.longDescription = longDescription;
		this.valueDefinition = valueDefinition;
		this.mandatory = mandatory;
		// Copies the list, so later changes to the caller's list do not reach the bean. A null
		// list throws NullPointerException here, unlike setValues.
		this.values = new ArrayList<T>(values);
		this.type = type;
	}

	/**
	 * @return the option of this parameter.
	 */
	public String getOption()
	{
		return option;
	}

	/**
	 * Set the option for this parameter. It could be the command line argument
	 * <i>-s</i> or the label of a GUI-element.
	 */
	public void setOption(String option)
	{
		this.option = option;
	}

	/**
	 * @return a short description of this parameter.
	 */
	public String getShortDescription()
	{
		return shortDescription;
	}

	/**
	 * Set the short description of this parameter. It could be a part of a
	 * command line documentation or a tool-tip in a GUI.
	 */
	public void setShortDescription(String shortDescription)
	{
		this.shortDescription = shortDescription;
	}

	/**
	 * @return a long description of this parameter.
	 */
	public String getLongDescription()
	{
		return longDescription;
	}

	/**
	 * Set a long description for this parameter.
	 */
	public void setLongDescription(String longDescription)
	{
		this.longDescription = longDescription;
	}

	/**
	 * @return a description of this parameters value-range.
	 */
	public ParameterValueDefinition<? super T> getValueDefinition()
	{
		return valueDefinition;
	}

	/**
	 * Set a value-definiton for this parameter.
	 */
	public void setValueDefinition(ParameterValueDefinition<? super T> definition)
	{
		this.valueDefinition = definition;
	}

	/**
	 * @return true if this parameter must be set for a call to an algorithm.
	 */
	public boolean isMandatory()
	{
		return mandatory;
	}

	/**
	 * Set whether this parameter should be set for a call to an algorithm.
	 */
	public void setMandatory(boolean mandatory)
	{
		this.mandatory = mandatory;
	}

	public void setType(Class<T> t)
	{
		type = t;
	}

	/**
	 * @return the values of this parameter.
	 */
	public List<T> getValues()
	{
		// Returns the held list itself, so changes made through it alter this bean's values.
		return values;
	}

	/**
	 * Set the values for this parameter; {@code null} gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	public void setValues(List<T> values)
	{
		if (values == null)
		{
			this.values = new ArrayList<T>(0);
		} else
		{
			this.values = new ArrayList<T>(values);
		}
	}

	/**
	 * @return the first element of the underlying list of values, if no values
	 *         exist, <i>null</i> is returned.
	 */
	public T getValue()
	{
		// Null and empty lists both give null, so a null first element cannot be told apart from
		// having no value.
		if (values == null || values.isEmpty())
		{
			return null;
		}
		return values.get(0);
	}

	public void setValue(T value)
	{
		values = CreateList.of(value);
	}

	public Class<T> getType()
	{
		return type;
	}

	/**
	 * @return a readable description of this parameter.
	 */
	public String toString()
	{
		// Prints only the values, not the option or the descriptions.
		if (values == null)
			return "null";
		else
			return values.toString();
	}

	public Object writeReplace() throws ObjectStreamException
	{
		ParameterBeanValue pbv = new ParameterBeanValue();
		pbv.option = option;
		pbv.shortDescription = shortDescription;
		pbv.longDescription = longDescription;
		pbv.valueDefinition = valueDefinition;
		pbv.mandatory = mandatory;
		// The value object gets the same list instance, not a copy.
		pbv.values = values;
		pbv.type = type;
		return pbv;
	}

	@SuppressWarnings("unchecked")
	public void restoreState(Object state) throws ObjectStreamException
	{
		// Any state other than a ParameterBeanValue throws ClassCastException.
		ParameterBeanValue pbv = (ParameterBeanValue) state;
		option = pbv.option;
		shortDescription = pbv.shortDescription;
		longDescription = pbv.longDescription;
		// Only the raw ParameterValueDefinition type is checked at runtime; a definition for
		// another value type fails only when it is used.
		valueDefinition = (ParameterValueDefinition<? super T>) pbv.valueDefinition;
		mandatory = pbv.mandatory;
		values = pbv.values;
		type = pbv.type;
	}

}
