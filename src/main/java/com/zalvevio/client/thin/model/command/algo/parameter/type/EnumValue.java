package com.zalvevio.client.thin.model.command.algo.parameter.type;

public class EnumValue implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String description;
    private String name;
    private String value;
    private java.lang.String string;

    public EnumValue() {
    }

    public EnumValue(java.lang.String value, java.lang.String arg1, java.lang.String arg2) {
        this.value = value;
        this.description = arg1;
        this.string = arg2;
    }

    public java.lang.String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
