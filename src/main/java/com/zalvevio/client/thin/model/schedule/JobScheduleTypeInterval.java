/*
 * A JobScheduleType that schedules by a list of Interval values, with an ExecutionLimit and a
 * re-entrant flag.
 */
package com.zalvevio.client.thin.model.schedule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JobScheduleTypeInterval extends JobScheduleType implements Serializable {

    private static final long serialVersionUID = 1L;

    private ExecutionLimit executionLimit;
    /**
     * Starts as an empty list and the getter returns the list itself, so callers can add intervals
     * to it directly; executionLimit starts null and reEntrant false.
     */
    private List<Interval> intervals = new ArrayList<>();
    private boolean reEntrant;

    public JobScheduleTypeInterval() {
    }

    public ExecutionLimit getExecutionLimit() {
        return executionLimit;
    }

    public List<Interval> getIntervals() {
        return intervals;
    }

    public boolean isReEntrant() {
        return reEntrant;
    }

    public void setExecutionLimit(ExecutionLimit executionLimit) {
        this.executionLimit = executionLimit;
    }

    public void setIntervals(List<Interval> intervals) {
        this.intervals = intervals;
    }

    public void setReEntrant(boolean reEntrant) {
        this.reEntrant = reEntrant;
    }
}
