/*
 * Carries the log entries returned by a query; the list starts empty.
 */
package com.zalvevio.client.thin.model.log;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LogQueryResult implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private List<LogEntry> logEntries = new ArrayList<>();

    public LogQueryResult() {
    }

    public List<LogEntry> getLogEntries() {
        return logEntries;
    }

    /**
     * This overload is chosen at compile time when the argument's static type is ArrayList. Both
     * overloads store the given list as it is, without copying.
     */
    public void setLogEntries(ArrayList<LogEntry> logEntries) {
        this.logEntries = logEntries;
    }

    public void setLogEntries(List<LogEntry> logEntries) {
        this.logEntries = logEntries;
    }
}
