package com.zalvevio.client.thin.model.command.algo.parameter.type;

public class ValueTypeClcUrlObject extends com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrl implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object clcObjectTypeConstraints;
    private String fullClassName;

    public ValueTypeClcUrlObject() {
    }

    public java.lang.Object getClcObjectTypeConstraints() {
        return clcObjectTypeConstraints;
    }

    public String getFullClassName() {
        return fullClassName;
    }
}
