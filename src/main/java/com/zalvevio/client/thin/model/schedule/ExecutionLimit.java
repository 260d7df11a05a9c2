/*
 * Enum with one constant, EXECUTION_UNLIMITED, held by JobScheduleTypeInterval as its execution
 * limit.
 */
package com.zalvevio.client.thin.model.schedule;

public enum ExecutionLimit {
    EXECUTION_UNLIMITED;
}
