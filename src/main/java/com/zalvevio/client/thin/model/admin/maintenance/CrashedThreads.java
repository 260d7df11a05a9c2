package com.zalvevio.client.thin.model.admin.maintenance;

public class CrashedThreads implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private java.util.ArrayList<com.zalvevio.client.thin.model.admin.maintenance.CrashedThread> result;

    public CrashedThreads() {
    }

    public CrashedThreads(java.util.ArrayList<com.zalvevio.client.thin.model.admin.maintenance.CrashedThread> result) {
        this.result = result;
    }
}
