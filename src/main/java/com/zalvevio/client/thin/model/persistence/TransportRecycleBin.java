package com.zalvevio.client.thin.model.persistence;

import java.io.Serializable;

public class TransportRecycleBin extends TransportPersistenceStructure implements Serializable {

    private static final long serialVersionUID = 1L;

    private int count;
    private String recycleBinUserId;

    public TransportRecycleBin() {
    }

    public int getCount() {
        return count;
    }

    public String getRecycleBinUserId() {
        return recycleBinUserId;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setRecycleBinUserId(String recycleBinUserId) {
        this.recycleBinUserId = recycleBinUserId;
    }
}
