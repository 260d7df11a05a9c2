/*
 * Parameters for calling a named method on a named implementing class. The method arguments and a
 * preferred serialization policy for the return value are all carried as serialized XML beans. The
 * argument list starts empty.
 */
package com.zalvevio.client.thin.model.command.direct;

import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DirectCommandParameters extends ServerCommandParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    private String implementingClassName;
    private String methodName;
    private SerializedBeanXML preferredReturnSerializationPolizy;
    private List<SerializedBeanXML> methodArguments = new ArrayList<>();

    public DirectCommandParameters() {
    }

    public String getImplementingClassName() {
        return implementingClassName;
    }

    /**
     * Casts the stored list through List<?> so callers can read it as a list of any
     * SerializedBeanXML subtype. The cast is unchecked, so an element of another subtype fails
     * with a ClassCastException only when it is read as B.
     */
    @SuppressWarnings("unchecked")
    public <B extends SerializedBeanXML> List<B> getMethodArguments() {
        return (List<B>) (List<?>) methodArguments;
    }

    public String getMethodName() {
        return methodName;
    }

    public SerializedBeanXML getPreferredReturnSerializationPolizy() {
        return preferredReturnSerializationPolizy;
    }

    public void setImplementingClassName(String implementingClassName) {
        this.implementingClassName = implementingClassName;
    }

    /**
     * Stores the caller's list itself, cast to the base element type, so later additions through
     * either reference change the same list.
     */
    @SuppressWarnings("unchecked")
    public void setMethodArguments(List<? extends SerializedBeanXML> methodArguments) {
        this.methodArguments = (List<SerializedBeanXML>) methodArguments;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setPreferredReturnSerializationPolizy(SerializedBeanXML preferredReturnSerializationPolizy) {
        this.preferredReturnSerializationPolizy = preferredReturnSerializationPolizy;
    }
}
