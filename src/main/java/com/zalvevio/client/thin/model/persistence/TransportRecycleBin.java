/*
 * A TransportPersistenceContainer that also records a user id string for its recycle bin,
 * alongside the inherited count, id, name and access flags.
 */
package com.zalvevio.client.thin.model.persistence;

import java.io.Serializable;

public class TransportRecycleBin extends TransportPersistenceContainer implements Serializable {

    private static final long serialVersionUID = 1L;

    private String recycleBinUserId;

    public TransportRecycleBin() {
    }

    public String getRecycleBinUserId() {
        return recycleBinUserId;
    }

    public void setRecycleBinUserId(String recycleBinUserId) {
        this.recycleBinUserId = recycleBinUserId;
    }
}
