package com.zalvevio.client.thin.model;

public class CLCObjectReference extends com.zalvevio.client.thin.model.clcurl.ClcUrlParameter implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String clcObjectId;
    private java.lang.String persistenceModelId;
    private java.lang.String string;

    public CLCObjectReference() {
    }

    public CLCObjectReference(java.lang.String arg0, java.lang.String arg1) {
        this.persistenceModelId = arg0;
        this.string = arg1;
    }

    public String getClcObjectId() {
        return clcObjectId;
    }

    public java.lang.String getPersistenceModelId() {
        return persistenceModelId;
    }
}
