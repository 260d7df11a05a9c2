package com.zalvevio.client.thin.model.command.clexe.types;

public class TypeString extends com.zalvevio.client.thin.model.command.clexe.types.UserClArg implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String value;

    public TypeString() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(java.lang.String arg0) {
        this.value = arg0;
    }
}
