package com.zalvevio.client.thin.model.constrain;

public class ClcObjectTypeConstraint implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String allowedObjectClassName;
    private java.util.Set<java.lang.String> allowedSubtypeNames;

    public ClcObjectTypeConstraint() {
    }

    public java.lang.String getAllowedObjectClassName() {
        return allowedObjectClassName;
    }

    public java.util.Set<java.lang.String> getAllowedSubtypeNames() {
        return allowedSubtypeNames;
    }

    public void setAllowedObjectClassName(java.lang.String arg0) {
        this.allowedObjectClassName = arg0;
    }

    public void setAllowedSubtypeNames(java.util.Set<java.lang.String> arg0) {
        this.allowedSubtypeNames = arg0;
    }
}
