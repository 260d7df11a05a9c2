/*
 * Pairs two millisecond counts, the delay to the first execution and the gap between executions,
 * used in interval lists of schedules.
 */
package com.zalvevio.client.thin.model.schedule;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class Interval implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both are primitive longs defaulting to 0, so an Interval never set has zero delay and zero
     * gap; the setters accept any value, negative included.
     */
    private long milisecondsBetweenExecutions;
    private long milisecondsToFirstExecution;

    public Interval() {
    }

    public long getMilisecondsBetweenExecutions() {
        return milisecondsBetweenExecutions;
    }

    public long getMilisecondsToFirstExecution() {
        return milisecondsToFirstExecution;
    }

    public void setMilisecondsBetweenExecutions(long milisecondsBetweenExecutions) {
        this.milisecondsBetweenExecutions = milisecondsBetweenExecutions;
    }

    public void setMilisecondsToFirstExecution(long milisecondsToFirstExecution) {
        this.milisecondsToFirstExecution = milisecondsToFirstExecution;
    }
}
