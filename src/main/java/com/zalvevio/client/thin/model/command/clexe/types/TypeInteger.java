package com.zalvevio.client.thin.model.command.clexe.types;

public class TypeInteger extends com.zalvevio.client.thin.model.command.clexe.types.UserClArg implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Integer integerValue;

    public TypeInteger() {
    }

    public java.lang.Integer getIntegerValue() {
        return integerValue;
    }

    public void setIntegerValue(java.lang.Integer arg0) {
        this.integerValue = arg0;
    }
}
