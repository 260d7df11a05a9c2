/*
 * Runs a SimpleWorkflowJob on an Executor: execute hands the underlying job's execute to the
 * executor and returns, while listeners, failures and cancel pass straight to the underlying job.
 */
package com.zalvevio.api.clc.base.workflow.control.async;

import com.zalvevio.api.clc.base.workflow.control.SimpleWorkflowJob;
import com.zalvevio.api.clc.base.workflow.control.SimpleWorkflowJobListener;

import java.util.Collection;
import java.util.concurrent.Executor;

public class AsyncWorkflowJob implements SimpleWorkflowJob{
    
    private final SimpleWorkflowJob underlying;
    private final Executor executor;
    /**
     * One runnable per wrapper; the started check lets execute submit it once.
     */
    private final ExecuteRunnable runnable = new ExecuteRunnable();
    
    private boolean started = false;
    private boolean completed = false;

    public AsyncWorkflowJob(SimpleWorkflowJob underlying, Executor executor) {
        this.underlying = underlying;
        this.executor = executor;
    }
    
    @Override
    public void addListener(SimpleWorkflowJobListener listener) {
        underlying.addListener(listener);
    }
    
    @Override
    public Collection<Throwable> getFailures() {
        return underlying.getFailures();
    }
    
    @Override
    public void execute() {
        if(isStarted()){
            throw new IllegalStateException("The job " + underlying + " has already been started");
        }
        
        executor.execute(runnable);
        // Set only after the executor accepts the runnable, so a rejected submission leaves the
        // job startable again.
        started = true;
    }
    
    @Override
    public void cancel() {
        underlying.cancel();
    }

    public boolean isStarted() {
        return started;
    }
    
    public boolean isCompleted(){
        return completed;
    }
    
    private class ExecuteRunnable implements Runnable{

        @Override
        public void run() {
            try{
                underlying.execute();
            } finally{
                // Set even when the underlying execute throws, so isCompleted means finished, not
                // succeeded.
                completed = true;
            }
        }
    }
}
