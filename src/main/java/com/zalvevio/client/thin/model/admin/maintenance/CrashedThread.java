package com.zalvevio.client.thin.model.admin.maintenance;

public class CrashedThread implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public CrashedThread() {
    }
}
