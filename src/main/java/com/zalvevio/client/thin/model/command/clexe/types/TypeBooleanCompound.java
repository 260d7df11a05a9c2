package com.zalvevio.client.thin.model.command.clexe.types;

public class TypeBooleanCompound extends com.zalvevio.client.thin.model.command.clexe.types.UserClArg implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private com.zalvevio.client.thin.model.command.clexe.types.UserClArg compoundUserArg;
    private java.lang.Boolean enabled;

    public TypeBooleanCompound() {
    }

    public com.zalvevio.client.thin.model.command.clexe.types.UserClArg getCompoundUserArg() {
        return compoundUserArg;
    }

    public void setEnabled(java.lang.Boolean arg0) {
        this.enabled = arg0;
    }
}
