package com.zalvevio.client.thin.model.schedule;

public class ScheduledCommandReferences implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object scheduledCommands;

    public ScheduledCommandReferences() {
    }

    public java.lang.Object getScheduledCommands() {
        return scheduledCommands;
    }
}
