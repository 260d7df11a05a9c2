/*
 * Holds a bean in serialized form as a single string; the type parameter T appears in no field or
 * method here.
 */
package com.zalvevio.client.thin.model.serialization;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class SerializedBeanXML<T> implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String stringValue;

    public SerializedBeanXML() {
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }
}
