package com.zalvevio.client.thin.model.command.algo.parameter;

public class AlgoParameterBean<T> implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String longDescription;
    private com.zalvevio.client.thin.model.command.algo.parameter.type.DoubleInt multiplicity;
    private String option;
    private java.lang.Object parameterGroup;
    private String role;
    private String shortDescription;
    private com.zalvevio.client.thin.model.command.algo.parameter.DefaultBeanParameterValueDefinition valueDefinition;
    private com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrlObject valueType;
    private java.util.List values;
    private boolean mandatory;

    public AlgoParameterBean() {
    }

    public java.lang.String getLongDescription() {
        return longDescription;
    }

    public com.zalvevio.client.thin.model.command.algo.parameter.type.DoubleInt getMultiplicity() {
        return multiplicity;
    }

    public String getOption() {
        return option;
    }

    public com.zalvevio.client.thin.model.command.algo.parameter.ParameterGroupBean getParameterGroup() {
        return (com.zalvevio.client.thin.model.command.algo.parameter.ParameterGroupBean) parameterGroup;
    }

    public String getRole() {
        return role;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public com.zalvevio.client.thin.model.command.algo.parameter.DefaultBeanParameterValueDefinition getValueDefinition() {
        return valueDefinition;
    }

    public com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrlObject getValueType() {
        return valueType;
    }

    public java.util.List getValues() {
        return values;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMultiplicity(com.zalvevio.client.thin.model.command.algo.parameter.type.DoubleInt arg0) {
        this.multiplicity = arg0;
    }

    public void setOption(java.lang.String arg0) {
        this.option = arg0;
    }

    public void setParameterGroup(java.lang.Object arg0) {
        this.parameterGroup = arg0;
    }

    public void setValueDefinition(com.zalvevio.client.thin.model.command.algo.parameter.DefaultBeanParameterValueDefinition arg0) {
        this.valueDefinition = arg0;
    }

    public void setValueType(com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrlObject arg0) {
        this.valueType = arg0;
    }

    public void setValues(java.util.List<com.zalvevio.client.thin.model.clcurl.ClcUrlParameter> arg0) {
        this.values = arg0;
    }
}
