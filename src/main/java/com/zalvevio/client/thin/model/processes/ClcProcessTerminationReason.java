/*
 * Four possible end states for a process, as held in ClcProcessReflection.terminationReason.
 */
package com.zalvevio.client.thin.model.processes;

public enum ClcProcessTerminationReason {
    UNDETERMINED, ERROR_OCCURRED, CANCELLED, FINISHED_NORMALLY;
}
