/*
 * Holds one parameter: its option name, short and long descriptions, value definition, mandatory
 * flag, element type and list of values. The constructor and setValues copy the incoming list into
 * a new ArrayList, setValue replaces it with a list built from one value, and getValue reads the
 * first element. Serialization swaps the bean for a ParameterBeanValue holding every field, and
 * restoreState copies them back.
 */
package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.framework.algorithm.ParameterBeanValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

public class ParameterBean<T> implements Parameter<T>, Replaceable {
    
    private String option, shortDescription, longDescription;
    private ParameterValueDefinition valueDefinition;
    private boolean mandatory;
    private List<T> values;
    private Class<T> type;
    
    public ParameterBean() {
        
    }
    
    public ParameterBean(String option, String shortDescription, String longDescription, ParameterValueDefinition valueDefinition, boolean mandatory, List<T> values, Class<T> type) {
        this.option = option;
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;
        this.valueDefinition = valueDefinition;
        this.mandatory = mandatory;
        // The copy keeps later changes to the caller's list from reaching this bean; a null list
        // here throws NullPointerException from ArrayList, unlike setValues.
        this.values = new ArrayList<T>(values);
        this.type = type;
    }
    
    /* (non-Javadoc)
	 * @see com.zalvevio.api.base.algorithm.parameter.Parameter#getOption()
	 */
    @Override
    public String getOption() {
        return option;
    }
    
    public void setOption(String option) {
        this.option = option;
    }

    /* (non-Javadoc)
	 * @see com.zalvevio.api.base.algorithm.parameter.Parameter#getShortDescription()
	 */
    @Override
    public String getShortDescription() {
        return shortDescription;
    }
    
    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    /* (non-Javadoc)
	 * @see com.zalvevio.api.base.algorithm.parameter.Parameter#getLongDescription()
	 */
    @Override
    public String getLongDescription() {
        return longDescription;
    }
    
    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    /* (non-Javadoc)
	 * @see com.zalvevio.api.base.algorithm.parameter.Parameter#getValueDefinition()
	 */
    @Override
    public ParameterValueDefinition getValueDefinition() {
        return valueDefinition;
    }
    
    public void setValueDefinition(ParameterValueDefinition def) {
        this.valueDefinition = def;
    }

    /* (non-Javadoc)
	 * @see com.zalvevio.api.base.algorithm.parameter.Parameter#isMandatory()
	 */
    @Override
    public boolean isMandatory() {
        return mandatory;
    }
    
    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }
    
    public void setType(Class<T> type) {
        this.type = type;
    }

    /* (non-Javadoc)
	 * @see com.zalvevio.api.base.algorithm.parameter.Parameter#getValues()
	 */
	@Override
	public List<T> getValues() {
		return values;
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.base.algorithm.parameter.Parameter#setValues(java.util.List)
	 */
	@Override
	public void setValues(List<T> values) {
		// Null becomes an empty list, so getValues returns an empty list rather than null after
		// this call; non-null input is copied.
		if(values == null){
			this.values = new ArrayList<T>(0);
		}else{
			this.values = new ArrayList<T>(values);
		}
	}

	/**
	 * If no value is set, null will be returned
	 */
	@Override
	public T getValue() {
		// values stays null on a bean from the no-arg constructor until values are set; null or
		// empty gives null, otherwise the first element, so [5, 7] gives 5.
		if(values == null || values.isEmpty()){
			return null;
		}else{
			return values.get(0);
		}
	}

	public void setValue(T value) {
		// Discards any earlier values, leaving the list CreateList.of builds from this single
		// value.
		this.values = CreateList.of(value);	
	}


	/* (non-Javadoc)
	 * @see com.zalvevio.api.base.algorithm.parameter.Parameter#getType()
	 */
    @Override
    public Class<T> getType() {
        return type;
    }

    private static final String nullText;
    static {
    	char[] chars = "".toCharArray();
    	for (int i = 0; i < chars.length; i++) {
    		chars[i] = (char) (chars[i] ^ ("\020z3ck".charAt(i % 5)));
    	}
    	nullText = new String(chars).intern();
	}
    @Override
    public String toString(){
    	// A null list prints the nullText label; an empty list prints as [] through List.toString.
    	if(values == null){
    		return nullText;
    	}else{
    		return values.toString();
    	}
    }

    /*
     * Methods for Java Serialization.
     */
    public 
    Object writeReplace() throws ObjectStreamException {
    	ParameterBeanValue pbv = new ParameterBeanValue();
    	pbv.option = this.option;
    	pbv.shortDescription = this.shortDescription;
    	pbv.longDescription = this.longDescription;
    	pbv.valueDefinition = this.valueDefinition;
    	pbv.mandatory = this.mandatory;
    	// The value object gets the same list and value definition references, not copies.
    	pbv.values = this.values;
    	pbv.type = this.type;
    	if (ClcUrlBeanImpl.restoreCount != 0) {
    		Resolver.replaceCount++;
    	}
    	return pbv;
    }
    
    public 
    void restoreState(Object obj) throws ObjectStreamException {
    	ParameterBeanValue pbv = (ParameterBeanValue) obj;
    	this.option = pbv.option;
    	this.shortDescription = pbv.shortDescription;
    	this.longDescription = pbv.longDescription;
    	// The cast means a value object whose valueDefinition is of another type throws
    	// ClassCastException here; null passes through.
    	this.valueDefinition = (ParameterValueDefinition) pbv.valueDefinition;
    	this.mandatory = pbv.mandatory;
    	this.values = pbv.values;
    	this.type = pbv.type;
    	if (Resolver.replaceCount != 0) {
    		++ClcUrlBeanImpl.restoreCount;
    	}
    }    

}
