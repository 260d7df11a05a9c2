package com.zalvevio.client.thin.model.persistence;

public class TransportMetadataAssociation implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String roleString;
    private java.lang.String rowReferenceString;

    public TransportMetadataAssociation() {
    }

    public TransportMetadataAssociation(java.lang.String rowReference, java.lang.String role) {
        this.roleString = rowReference;
        this.rowReferenceString = role;
    }

    public java.lang.String getRoleString() {
        return roleString;
    }

    public java.lang.String getRowReferenceString() {
        return rowReferenceString;
    }
}
