/*
 * Reports the outcome of one insert as an id string, a name string and a success flag.
 */
package com.zalvevio.client.thin.model.persistence;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class TransportInsertResult implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    /**
     * False by default, so a result counts as failed until setSucces(true) is called; id and name
     * stay null until they are set.
     */
    private boolean succes;

    public TransportInsertResult() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSucces() {
        return succes;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSucces(boolean succes) {
        this.succes = succes;
    }
}
