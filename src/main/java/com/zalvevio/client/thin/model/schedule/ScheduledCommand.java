package com.zalvevio.client.thin.model.schedule;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoReference;

import java.io.Serializable;

public class ScheduledCommand implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private ServerCommandAlgoReference commandReference;
    private String scheduleId;

    public ScheduledCommand() {
    }

    public ServerCommandAlgoReference getCommandReference() {
        return commandReference;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setCommandReference(ServerCommandAlgoReference commandReference) {
        this.commandReference = commandReference;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }
}
