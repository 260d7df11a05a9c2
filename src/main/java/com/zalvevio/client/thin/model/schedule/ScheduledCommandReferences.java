/*
 * Wraps a list of ScheduledCommandReference entries so a whole set can be returned as one
 * serializable object.
 */
package com.zalvevio.client.thin.model.schedule;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ScheduledCommandReferences implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty, so a result with no scheduled commands is an empty list rather than null
     * unless null is set.
     */
    private List<ScheduledCommandReference> scheduledCommands = new ArrayList<>();

    public ScheduledCommandReferences() {
    }

    public List<ScheduledCommandReference> getScheduledCommands() {
        return scheduledCommands;
    }

    public void setScheduledCommands(List<ScheduledCommandReference> scheduledCommands) {
        this.scheduledCommands = scheduledCommands;
    }
}
