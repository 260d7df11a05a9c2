package com.zalvevio.main.base.algo.sequence.split.workflow;

/*
    Thrown by SplitSequenceListOutcomeDeterminer when the outcome cannot be known upfront.
 */
public class UnknownSequenceListOutcomeException extends SplitSequenceListOutcomeException {

    private static final long serialVersionUID = 1L;

    /**
     * Caught separately from its parent type so the rewrite can fall back to simple iteration.
     */
    public UnknownSequenceListOutcomeException(String message) {
        super(message);
    }
}
