/*
 * Immutable result of a job: SUCCESS carries a new count, while STALE and CANCELLED carry none.
 * Instances come only from the three static factories.
 */
package com.zalvevio.genomics.base;

public class JobResult{
    
    public static enum Outcome{
        SUCCESS,
        STALE,
        CANCELLED
    }
    
    private final Outcome outcome;
    private final Integer newCount;

    private JobResult(Outcome outcome, Integer newCount) {
        this.outcome = outcome;
        this.newCount = newCount;
    }

    private JobResult(Outcome outcome) {
        this(outcome, null);
    }

    public Outcome getOutcome() {
        return outcome;
    }
    
    /**
     * Throws for STALE and CANCELLED results, because only success() stores a count.
     */
    public int getNewCount() {
        if (newCount == null) {
            throw new UnsupportedOperationException("Cannot get new count when the outcome was " + outcome);
        }
        return newCount;
    }
    
    public static JobResult success(int newCount) {
        return new JobResult(Outcome.SUCCESS, newCount);
    }
    
    public static JobResult cancelled() {
        return new JobResult(Outcome.CANCELLED);
    }
    
    public static JobResult stale() {
        return new JobResult(Outcome.STALE);
    }
}
