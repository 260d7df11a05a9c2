package com.zalvevio.client.thin.model.log;

public class SerializationPolicy implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public SerializationPolicy() {
    }
}
