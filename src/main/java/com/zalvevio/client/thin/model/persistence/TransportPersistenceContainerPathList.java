package com.zalvevio.client.thin.model.persistence;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class TransportPersistenceContainerPathList implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private Object counts;
    private String[][] paths;

    public TransportPersistenceContainerPathList() {
    }

    public Object getCounts() {
        return counts;
    }

    public String[][] getPaths() {
        return paths;
    }

    public void setCounts(Object counts) {
        this.counts = counts;
    }

    public void setPaths(String[][] paths) {
        this.paths = paths;
    }
}
