package com.zalvevio.client.thin.model.command.clexe.types;

public class TypeDouble extends com.zalvevio.client.thin.model.command.clexe.types.UserClArg implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Double doubleValue;

    public TypeDouble() {
    }

    public java.lang.Double getDoubleValue() {
        return doubleValue;
    }

    public void setDoubleValue(java.lang.Double arg0) {
        this.doubleValue = arg0;
    }
}
