/*
 * Wraps a list of ScheduledCommand entries as one serializable object.
 */
package com.zalvevio.client.thin.model.schedule;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ScheduledCommands implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty; the getter returns the stored list itself, so changes made through it change
     * this object.
     */
    private List<ScheduledCommand> scheduledCommands = new ArrayList<>();

    public ScheduledCommands() {
    }

    public List<ScheduledCommand> getScheduledCommands() {
        return scheduledCommands;
    }

    public void setScheduledCommands(List<ScheduledCommand> scheduledCommands) {
        this.scheduledCommands = scheduledCommands;
    }
}
