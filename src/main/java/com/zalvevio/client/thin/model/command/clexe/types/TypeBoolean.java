package com.zalvevio.client.thin.model.command.clexe.types;

public class TypeBoolean extends com.zalvevio.client.thin.model.command.clexe.types.UserClArg implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private boolean enabled;

    public TypeBoolean() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(java.lang.Boolean arg0) {
        this.enabled = arg0;
    }
}
