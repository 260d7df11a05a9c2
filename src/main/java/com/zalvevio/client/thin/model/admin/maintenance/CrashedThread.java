package com.zalvevio.client.thin.model.admin.maintenance;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class CrashedThread implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    public CrashedThread() {
    }
}
