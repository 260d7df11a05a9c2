/*
 * Contract for running a callable under a message, possibly failing with
 * LongRunningExecutorException.
 */
package com.zalvevio.api.clc.util.executor;

public interface LongRunningExecutor {
    <T> T execute(String message, LongRunningCallable<T> callable) throws LongRunningExecutorException;
}
