package com.zalvevio.client.thin.model.schedule;

public class ScheduledCommands implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public ScheduledCommands() {
    }
}
