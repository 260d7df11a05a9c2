package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.framework.algorithm.ParameterBeanValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * <b>Parameter</b> - type safe \ generic parameter bean.<br/>
 * 
 * 
 */
public class ParameterBean < T > implements Parameter < T >, Replaceable {

    private String                       option;

    private String                       shortDescription;

    private String                       longDescription;

    private ParameterValueDefinition<? super T>    valueDefinition;

    private boolean                      mandatory;

    private List < T >                   values;

    private Class < T >                  type;
	/**
	 * The constructors do not set this, so it stays null until setRole or restoreState.
	 */
	private String role;

    /**
     * Construct a new instance.
     */
    public ParameterBean() {
        super();
    }

    /**
     * Creates a new ParameterBean based on the given option, short description, long description, value definition,
     * whether it is mandatory or not, the values of the parameter and the parameter type.
     *
     * @param option to use
     * @param shortDescription to use
     * @param longDescription to use
     * @param valueDefinition to use
     * @param mandatory to use
     * @param values to use
     * @param type to use
     */
    public ParameterBean(String option, String shortDescription, String longDescription,
            ParameterValueDefinition<? super T> valueDefinition, boolean mandatory, List < T > values, Class < T > type) {
        super();
        this.option = option;
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;
        this.valueDefinition = valueDefinition;
        this.mandatory = mandatory;
        // The list is copied, so later changes to the caller's list do not reach the bean. A null
        // list throws a NullPointerException here.
        this.values = new ArrayList < T >(values);
        this.type = type;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public String getOption() {
        return option;
    }

    /**
     * Set the option.
     * 
     * @param option
     *            The option to set.
     */
    public void setOption(String option) {
        this.option = option;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public String getShortDescription() {
        return shortDescription;
    }

    /**
     * Set the shortDescription.
     * 
     * @param shortDescription
     *            The shortDescription to set.
     */
    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public String getLongDescription() {
        return longDescription;
    }

    /**
     * Set the longDescription.
     * 
     * @param longDescription
     *            The longDescription to set.
     */
    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ParameterValueDefinition<? super T> getValueDefinition() {
        return valueDefinition;
    }

    /**
     * Set the valueDefinition.
     * 
     * @param valueDefinition
     *            The valueDefinition to set.
     */
    public void setValueDefinition(ParameterValueDefinition<? super T> valueDefinition) {
        this.valueDefinition = valueDefinition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMandatory() {
        return mandatory;
    }

    /**
     * Set the mandatory.
     * 
     * @param mandatory
     *            The mandatory to set.
     */
    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    /**
     * Set the type.
     * 
     * @param type
     *            The type to set.
     */
    public void setType(Class < T > type) {
        this.type = type;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public List < T > getValues() {
        // Returns the internal list, not a copy, so changes made through it change the bean. The
        // list is null after the default constructor.
        return values;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void setValues(List < T > values) {
        // A null argument is stored as an empty list. Any other list is copied.
        if (values == null) {
            this.values = new ArrayList < T >(0);
        } else {
            this.values = new ArrayList < T >(values);
        }
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public T getValue() {
        // Returns the first value, or null when there is no list or it is empty.
        if ((values == null) || values.isEmpty()) {
            return null;
        }
        return values.get(0);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void setValue(T aValue) {
        // Replaces all current values with the single given value.
        this.values = CreateList.of(aValue);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public Class < T > getType() {
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        if (values == null) {
            return "null";
        }
        return values.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
    	ParameterBeanValue param = new ParameterBeanValue();
    	param.option = option;
    	param.shortDescription = shortDescription;
    	param.longDescription = longDescription;
    	
    	param.valueDefinition = valueDefinition;
    	param.mandatory = mandatory;
    	// The values list is handed over as is, not copied, so the bean and the serialized value
    	// share it.
    	param.values = values;
    	param.type = type;
    	param.role = role;
    	return param;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void restoreState(Object obj) throws ObjectStreamException {
    	ParameterBeanValue p = (ParameterBeanValue)obj;
    	option = p.option;
    	shortDescription = p.shortDescription;
    	longDescription = p.longDescription;
    	// This cast is unchecked, and the element types of the restored values are not verified
    	// either.
    	valueDefinition = (ParameterValueDefinition<T>)p.valueDefinition;
    	mandatory = p.mandatory;
    	values = p.values;
    	type = p.type;
    	role = p.role;
    }

	@Override
	public String getRole() {
		return role;
	}

	@Override
	public void setRole(String role) {
		this.role = role;
	}
}
