/*
 * Describes one algorithm parameter for serialization.
 */
package com.zalvevio.client.thin.model.command.algo.parameter;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.command.algo.parameter.type.DoubleInt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The type parameter T is declared on the class, but every field shown uses concrete types, and
 * values holds plain Objects.
 */
public class AlgoParameterBean<T> implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String longDescription;
    private DoubleInt multiplicity;
    private String option;
    private ParameterGroupBean parameterGroup;
    private String role;
    private String shortDescription;
    private DefaultBeanParameterValueDefinition valueDefinition;
    private AlgoParameterValueType valueType;
    /**
     * Defaults to false, so a bean read before setMandatory counts as optional.
     */
    private boolean mandatory;
    /**
     * Starts empty, so getValues never returns null unless setValues was given null.
     */
    private List<Object> values = new ArrayList<>();

    public AlgoParameterBean() {
    }

    public String getLongDescription() {
        return longDescription;
    }

    public DoubleInt getMultiplicity() {
        return multiplicity;
    }

    public String getOption() {
        return option;
    }

    public ParameterGroupBean getParameterGroup() {
        return parameterGroup;
    }

    public String getRole() {
        return role;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public DefaultBeanParameterValueDefinition getValueDefinition() {
        return valueDefinition;
    }

    public AlgoParameterValueType getValueType() {
        return valueType;
    }

    public List<Object> getValues() {
        return values;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void setMultiplicity(DoubleInt multiplicity) {
        this.multiplicity = multiplicity;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public void setParameterGroup(ParameterGroupBean parameterGroup) {
        this.parameterGroup = parameterGroup;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public void setValueDefinition(DefaultBeanParameterValueDefinition valueDefinition) {
        this.valueDefinition = valueDefinition;
    }

    public void setValueType(AlgoParameterValueType valueType) {
        this.valueType = valueType;
    }

    /**
     * Stores the caller's list itself through an unchecked cast, without copying. getValues then
     * returns that same list as List<Object>, so elements added through it land in the caller's
     * list whatever their type.
     */
    @SuppressWarnings("unchecked")
    public void setValues(List<? extends Object> values) {
        this.values = (List<Object>) values;
    }
}
