/*
 * Serializable wrapper around a list of CrashedThread entries, starting with an empty ArrayList.
 */
package com.zalvevio.client.thin.model.admin.maintenance;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CrashedThreads implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private List<CrashedThread> crashedThreads = new ArrayList<>();

    public CrashedThreads() {
    }

    /**
     * Stores the given list itself, so null replaces the empty default and later changes made by
     * the caller show through.
     */
    public CrashedThreads(ArrayList<CrashedThread> crashedThreads) {
        this.crashedThreads = crashedThreads;
    }

    public List<CrashedThread> getCrashedThreads() {
        return crashedThreads;
    }

    public void setCrashedThreads(List<CrashedThread> crashedThreads) {
        this.crashedThreads = crashedThreads;
    }
}
