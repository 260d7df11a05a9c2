package com.zalvevio.api.clc.pipeline;

import java.util.ArrayList;
import java.util.List;

/**
 * TaskExecutionException is thrown when the execution of tasks fails, 
 * in the PipelineIterator.hasNext() method. TaskExecutionException is
 * thrown by the PipelineIterator object handed to the Join implementation.
 */
public class TaskExecutionException extends Exception {

    private static final long serialVersionUID = 3447564986485809281L;
    private List<Throwable> exceptions;
    
    public TaskExecutionException(List<Throwable> throwables) {
        // The first throwable becomes the cause; an empty list makes get(0) throw, so callers must
        // pass at least one.
        super(throwables.get(0));
        // Copied, so later changes to the caller's list do not affect this exception.
        this.exceptions = new ArrayList<Throwable>(throwables);
    }

    /**
     * Returns the causing exceptions.
     * @return A list with exceptions thrown while running the pipeline. At least one element is guaranteed to be in the list.
     */
    public List<Throwable> getExceptions() {
        return this.exceptions;
    }
}
