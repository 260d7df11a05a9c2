/*
 * Extends SerializedBeanXML, keeping its string value and adding a jasonSchema string and a
 * parameter class name, so it can stand wherever a SerializedBeanXML is expected, such as Metadata
 * values and Setting values.
 */
package com.zalvevio.client.thin.model.serialization;

import java.io.Serializable;

public class SerializedBeanJSON extends SerializedBeanXML implements Serializable {

    private static final long serialVersionUID = 1L;

    private String jasonSchema;
    private String parameterClassName;

    public SerializedBeanJSON() {
    }

    public String getJasonSchema() {
        return jasonSchema;
    }

    public String getParameterClassName() {
        return parameterClassName;
    }

    public void setJasonSchema(String jasonSchema) {
        this.jasonSchema = jasonSchema;
    }

    public void setParameterClassName(String parameterClassName) {
        this.parameterClassName = parameterClassName;
    }
}
