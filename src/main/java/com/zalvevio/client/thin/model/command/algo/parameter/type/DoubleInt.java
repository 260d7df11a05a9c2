package com.zalvevio.client.thin.model.command.algo.parameter.type;

public class DoubleInt implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object integer1;
    private java.lang.Object integer2;

    public DoubleInt() {
    }

    public java.lang.Object getInteger1() {
        return integer1;
    }

    public java.lang.Object getInteger2() {
        return integer2;
    }
}
