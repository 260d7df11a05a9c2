package com.zalvevio.client.thin.model.direct.pluginmanager;

public class ClcPluginThin implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String classKey;
    private java.lang.String implementingClassName;
    private java.lang.String name;
    private double version;

    public ClcPluginThin() {
    }

    public ClcPluginThin(double arg0, java.lang.String arg1, java.lang.String name, java.lang.String arg3) {
        this.version = arg0;
        this.classKey = arg1;
        this.name = name;
        this.implementingClassName = arg3;
    }

    public void setClassKey(java.lang.String arg0) {
        this.classKey = arg0;
    }

    public void setImplementingClassName(java.lang.String arg0) {
        this.implementingClassName = arg0;
    }

    public void setName(java.lang.String arg0) {
        this.name = arg0;
    }

    public void setVersion(double arg0) {
        this.version = arg0;
    }
}
