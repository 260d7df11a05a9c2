/*
 * Ties a ServerCommandReference to a schedule id and the Interval list it runs on;
 * ScheduledCommands gathers these into a list.
 */
package com.zalvevio.client.thin.model.schedule;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ScheduledCommand implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private ServerCommandReference commandReference;
    private String scheduleId;
    /**
     * Starts as an empty list rather than null; setIntervals keeps the reference it is given
     * rather than copying it, so later changes to the caller's list show up here.
     */
    private List<Interval> intervals = new ArrayList<>();

    public ScheduledCommand() {
    }

    public ServerCommandReference getCommandReference() {
        return commandReference;
    }

    /**
     * The intervals at which the command runs, as given when it was scheduled.
     */
    public List<Interval> getIntervals() {
        return intervals;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setCommandReference(ServerCommandReference commandReference) {
        this.commandReference = commandReference;
    }

    public void setIntervals(List<Interval> intervals) {
        this.intervals = intervals;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }
}
