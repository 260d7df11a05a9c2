package com.zalvevio.client.thin.model.serialization;

public class SerializedBeanJSON implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String parameterClassName;
    private java.lang.Object stringValue;
    private java.lang.String jasonSchema;

    public SerializedBeanJSON() {
    }

    public String getParameterClassName() {
        return parameterClassName;
    }

    public java.lang.Object getStringValue() {
        return stringValue;
    }

    public void setJasonSchema(java.lang.String arg0) {
        this.jasonSchema = arg0;
    }

    public void setParameterClassName(java.lang.String arg0) {
        this.parameterClassName = arg0;
    }

    public void setStringValue(java.lang.Object arg0) {
        this.stringValue = arg0;
    }
}
