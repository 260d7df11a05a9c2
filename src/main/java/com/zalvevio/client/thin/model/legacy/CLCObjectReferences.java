package com.zalvevio.client.thin.model.legacy;

public class CLCObjectReferences implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object CLCObjectReferences;

    public CLCObjectReferences() {
    }

    public java.lang.Object getCLCObjectReferences() {
        return CLCObjectReferences;
    }
}
