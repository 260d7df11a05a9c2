/*
 * Pairs a role string with a row reference string as a plain value that GWT RPC or Java
 * serialization can carry. Both fields are set through the two-argument constructor or the
 * setters, and nothing checks either for null.
 */
package com.zalvevio.client.thin.model.persistence;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class TransportMetadataAssociation implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String roleString;
    private String rowReferenceString;

    public TransportMetadataAssociation() {
    }

    /**
     * Takes the row reference first and the role second, the reverse of the field order above.
     */
    public TransportMetadataAssociation(String rowReferenceString, String roleString) {
        this.rowReferenceString = rowReferenceString;
        this.roleString = roleString;
    }

    public String getRoleString() {
        return roleString;
    }

    public String getRowReferenceString() {
        return rowReferenceString;
    }

    public void setRoleString(String roleString) {
        this.roleString = roleString;
    }

    public void setRowReferenceString(String rowReferenceString) {
        this.rowReferenceString = rowReferenceString;
    }
}
