package com.zalvevio.base.util;

import java.time.LocalDateTime;

/**
 * A public value-type describing a failure in a thread started by an {@link ManagedThreadFactory}
 * instance.
 *
 */
public final class ThreadFailure {

    /**
     * Captured at construction. FailureLog creates these inside the uncaught exception handler, so
     * this is when the failure was recorded.
     */
    private final LocalDateTime createdAt = LocalDateTime.now();
    /**
     * FailureLog passes the failing thread's name here.
     */
    private final String message;
    private final Throwable cause;

    public ThreadFailure(String message, Throwable cause) {
        this.message = message;
        this.cause = cause;
    }

    /**
     * Wallclock time of failure.
     *
     * In this context, the time of creation of this object is considered the time of failure.
     * @return The time of failure.
     */
    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    /**
     * Name of the thread that failed.
     * @return The thread name.
     */
    public String getMessage() {
        return message;
    }

    /**
     * The exception, which caused the thread to abort.
     *
     * @return The exception.
     */
    public Throwable getCause() {
        return cause;
    }
}
