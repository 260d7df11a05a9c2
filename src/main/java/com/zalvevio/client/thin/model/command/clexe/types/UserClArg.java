package com.zalvevio.client.thin.model.command.clexe.types;

public class UserClArg implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object argumentType;
    private java.lang.Object description;
    private java.lang.String displayName;
    private java.lang.String id;

    public UserClArg() {
    }

    public java.lang.Object getArgumentType() {
        return argumentType;
    }

    public java.lang.Object getDescription() {
        return description;
    }

    public java.lang.String getDisplayName() {
        return displayName;
    }

    public java.lang.String getId() {
        return id;
    }
}
