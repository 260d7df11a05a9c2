package com.zalvevio.client.thin.model.serialization;

public class SerializedBeanXML<T> implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String stringValue;

    public SerializedBeanXML() {
    }

    public java.lang.String getStringValue() {
        return stringValue;
    }

    public void setStringValue(java.lang.String arg0) {
        this.stringValue = arg0;
    }
}
