package com.zalvevio.client.thin.model.schedule;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ScheduledCommands implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    public ScheduledCommands() {
    }
}
