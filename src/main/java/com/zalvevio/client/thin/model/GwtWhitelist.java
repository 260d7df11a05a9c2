package com.zalvevio.client.thin.model;

public class GwtWhitelist implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public GwtWhitelist() {
    }
}
