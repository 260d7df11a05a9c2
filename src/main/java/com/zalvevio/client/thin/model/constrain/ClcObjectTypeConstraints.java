package com.zalvevio.client.thin.model.constrain;

public class ClcObjectTypeConstraints implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object objectTypeConstraints;

    public ClcObjectTypeConstraints() {
    }

    public java.lang.Object getObjectTypeConstraints() {
        return objectTypeConstraints;
    }
}
