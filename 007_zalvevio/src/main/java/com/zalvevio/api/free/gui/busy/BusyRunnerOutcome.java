package com.zalvevio.api.free.gui.busy;

/**
 * Result of BusyRunner.run, chosen by how the runnable ended.
 */
public enum BusyRunnerOutcome {

    /**
     * The code ran successfully.
     */
    COMPLETED,

    /**
     * The code was cancelled by the user.
     */
    CANCELLED,

    /**
     * The code failed.
     */
    FAILED
}
