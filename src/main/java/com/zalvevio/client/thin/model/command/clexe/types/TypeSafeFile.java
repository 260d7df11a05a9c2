package com.zalvevio.client.thin.model.command.clexe.types;

public class TypeSafeFile extends com.zalvevio.client.thin.model.command.clexe.types.UserClArg implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.util.List<com.zalvevio.client.thin.model.clcurl.ClcUrlParameter> clcUrlParameters;

    public TypeSafeFile() {
    }

    public java.util.List<com.zalvevio.client.thin.model.clcurl.ClcUrlParameter> getClcUrlParameters() {
        return clcUrlParameters;
    }

    public void setClcUrlParameters(java.util.List<com.zalvevio.client.thin.model.clcurl.ClcUrlParameter> arg0) {
        this.clcUrlParameters = arg0;
    }
}
