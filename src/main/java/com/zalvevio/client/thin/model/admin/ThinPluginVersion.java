package com.zalvevio.client.thin.model.admin;

public class ThinPluginVersion implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object major;
    private java.lang.Object minor;
    private java.lang.Object rev;

    public ThinPluginVersion() {
    }

    public java.lang.Object getMajor() {
        return major;
    }

    public java.lang.Object getMinor() {
        return minor;
    }

    public java.lang.Object getRev() {
        return rev;
    }
}
