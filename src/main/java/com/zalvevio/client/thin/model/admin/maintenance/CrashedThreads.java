package com.zalvevio.client.thin.model.admin.maintenance;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;

public class CrashedThreads implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;
    private ArrayList<CrashedThread> result;

    public CrashedThreads() {
    }

    public CrashedThreads(ArrayList<CrashedThread> result) {
        this.result = result;
    }
}
