/*
 * Serializable bean (plain Java and GWT RPC) for one element of an object path: an object id, a
 * name, a persistence model id and a link to the enclosing element, so a whole path is a chain of
 * these instances reached through getFather.
 */
package com.zalvevio.client.thin.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class CLCObjectPath implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String clcObjectId;
    /**
     * Enclosing element, null after the no-arg constructor; the class does not check the chain it
     * forms.
     */
    private CLCObjectPath father;
    private String objectName;
    private String persistenceModelId;

    public CLCObjectPath() {
    }

    public String getClcObjectId() {
        return clcObjectId;
    }

    public CLCObjectPath getFather() {
        return father;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getPersistenceModelId() {
        return persistenceModelId;
    }

    public void setClcObjectId(String clcObjectId) {
        this.clcObjectId = clcObjectId;
    }

    public void setFather(CLCObjectPath father) {
        this.father = father;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public void setPersistenceModelId(String persistenceModelId) {
        this.persistenceModelId = persistenceModelId;
    }
}
