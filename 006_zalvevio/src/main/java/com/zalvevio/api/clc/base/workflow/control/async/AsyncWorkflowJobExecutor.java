/*
 * Wraps SimpleWorkflowJobs as AsyncWorkflowJobs that share one lazily created ExecutorService,
 * whose threads are named "Sub Workflow-N". The ExecutorSource builds the pool on first submit;
 * shutdown, called directly or when a master job finishes, stops and clears it, so a later submit
 * creates a fresh pool.
 */
package com.zalvevio.api.clc.base.workflow.control.async;

import com.zalvevio.api.clc.base.workflow.control.SimpleWorkflowJob;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowExecutionAdapter;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowJob;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncWorkflowJobExecutor {
    
    private static final ThreadFactory THREAD_FACTORY = new SubWorkflowExecutorThreadFactory();

    private final ExecutorSource executorSource;
    private ExecutorService executor;
    
    public AsyncWorkflowJobExecutor(ExecutorSource executorSource) {
        this.executorSource = executorSource;
    }
    
    /**
     * Submitting does not start the job; the caller runs execute on the returned wrapper.
     */
    public AsyncWorkflowJob submit(SimpleWorkflowJob job){
        ExecutorService ex = getExecutor();
        return new AsyncWorkflowJob(job, ex);
    }
    
    public synchronized void shutdown() {
        if (executor != null) {
            // ExecutorService.shutdown lets submitted tasks finish but refuses new ones, so
            // wrappers still holding this pool may be rejected on execute.
            executor.shutdown();
            executor = null;
        }
    }

    public void shutdownOnCompletion(WorkflowJob masterJob) {
        masterJob.addWorkflowExecutionListener(new ShutdownThreadPoolExecutionListener());
    }
    
    private synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = executorSource.createExecutor(THREAD_FACTORY);
        }
        return executor;
    }
    
    private static class SubWorkflowExecutorThreadFactory implements ThreadFactory {

        /**
         * Static, so numbering continues across every executor in the process.
         */
        private final static AtomicInteger THREAD_NUMBER = new AtomicInteger(1);
        
        @Override
        public Thread newThread(Runnable r) {
            String name = "Sub Workflow-" + THREAD_NUMBER.getAndIncrement();
            Thread thread = new Thread(r, name);
            return thread;
        }
        
    }
    
    private class ShutdownThreadPoolExecutionListener extends WorkflowExecutionAdapter {

        @Override
        public void finishedExecution(List<Throwable> list) {
            shutdown();
        }

    }
    
    public interface ExecutorSource{
        ExecutorService createExecutor(ThreadFactory threadFactory);
    }
}
