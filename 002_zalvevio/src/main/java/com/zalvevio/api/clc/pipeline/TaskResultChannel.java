package com.zalvevio.api.clc.pipeline;

import java.util.Collection;

/**
 * Hold the results of a task. Implement further with local or network 
 * communication.
 * 
 * The PipelineChannel objects are not necessarily thread-safe.
 * 
 *
 * @param <T>
 */
public interface TaskResultChannel<T> {
    /**
     * Tasks push their part results here while Task.run executes.
     */
    void push(T t) throws Exception;
    void push(Collection<T> t) throws Exception;
}
