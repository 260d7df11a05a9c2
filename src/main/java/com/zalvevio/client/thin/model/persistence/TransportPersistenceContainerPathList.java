/*
 * Carries an int array of counts and a two-dimensional string array of paths, each set by the
 * caller. Both start null, and nothing here checks that their lengths or indexes match.
 */
package com.zalvevio.client.thin.model.persistence;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class TransportPersistenceContainerPathList implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private int[] counts;
    private String[][] paths;

    public TransportPersistenceContainerPathList() {
    }

    public int[] getCounts() {
        return counts;
    }

    public String[][] getPaths() {
        return paths;
    }

    public void setCounts(int[] counts) {
        this.counts = counts;
    }

    public void setPaths(String[][] paths) {
        this.paths = paths;
    }
}
