/*
 * Adapts a WorkflowJob to the SimpleWorkflowJob interface, obtaining the job from a
 * WorkflowJobSource only when execute runs. Listeners added and cancels requested before then are
 * held and later attached or applied; if a cancel is pending or the CancelChecker reports one, the
 * job is never fetched and held listeners are told execution finished. While the job runs, cancel,
 * addListener and getFailures go to it directly; afterwards its failures are kept and the job
 * reference is cleared. Instances are created through the Builder.
 */
package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.clc.base.workflow.execution.WorkflowExecutionAdapter;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowJob;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class WorkflowJobAsSimpleWorkflowJob implements SimpleWorkflowJob{

    private final WorkflowJobSource jobSource; 
    private final CancelChecker cancelChecker;
    private WorkflowJob job;
    /**
     * Holds listeners until execute fetches the job; after that addListener attaches to the job
     * directly.
     */
    private final Collection<SimpleWorkflowJobListener> pendingListeners = new ArrayList<>();
    private boolean pendingCancel = false;
    /**
     * Empty until a run ends, then the finished job's failures.
     */
    private Collection<Throwable> failures = Collections.emptySet();
    
    private WorkflowJobAsSimpleWorkflowJob(WorkflowJobSource jobSource, CancelChecker cancelChecker){
        this.jobSource = jobSource;
        this.cancelChecker = cancelChecker;
    }

    @Override
    public void execute() {
        final boolean stillborn;
        final WorkflowJob theJob;
        
        // Fetching the job and attaching held listeners under the lock keeps cancel and
        // addListener from racing with the switch from pending to live state.
        synchronized(this){
            // job is cleared after each run, so this only rejects a call overlapping a running
            // execute; a call after completion fetches a job again.
            if(job != null){
                throw new IllegalStateException("Execute was called twice");
            }
            
            stillborn = pendingCancel || cancelChecker.isCancel();
            if(!stillborn){   
                job = jobSource.getJob();

                if(pendingListeners.size()>0){
                    for(SimpleWorkflowJobListener listener : pendingListeners){
                        job.addWorkflowExecutionListener(new SimpleWorkflowJobListenerAsWorkflowExecutionListener(listener));
                    }
                }
            }
            theJob = job;
        }
        
        // Listeners are notified without a job ever being fetched, and failures stay empty.
        if(stillborn){
            for(SimpleWorkflowJobListener listener : pendingListeners){
                listener.finishedExecution();
            }
            return;
        }
            
        // Runs outside the lock so cancel can reach job.stop meanwhile; onAfterExecute runs even
        // if execute throws.
        try{
            theJob.execute();
        }finally{
            onAfterExecute();
        }
    }

    @Override
    public synchronized void cancel() {
        if(job != null){
            job.stop();
        } else{
            // Consumed by the next execute, which then skips the job.
            pendingCancel = true;
        }
    }

    @Override
    public synchronized void addListener(SimpleWorkflowJobListener listener) {
        if(job != null){
            job.addWorkflowExecutionListener(new SimpleWorkflowJobListenerAsWorkflowExecutionListener(listener));
        } else{
            pendingListeners.add(listener);
        }
    }

    @Override
    public synchronized Collection<Throwable> getFailures() {
        if (job != null) {
            return job.getFailures();
        } else {
            return failures;
        }
    }
    
    private synchronized void onAfterExecute(){
        // Keeping the failures lets getFailures answer after job is cleared.
        failures = job.getFailures();
        job = null;
    }

    public static Builder begin() {
        return new Builder();
    }

    /**
     * Forwards only the finish event, dropping the failure list.
     */
    private static class SimpleWorkflowJobListenerAsWorkflowExecutionListener extends WorkflowExecutionAdapter{
        private final SimpleWorkflowJobListener listener;
        
        public SimpleWorkflowJobListenerAsWorkflowExecutionListener(SimpleWorkflowJobListener listener) {
            this.listener = listener;
        }

        @Override
        public void finishedExecution(List<Throwable> list) {
            listener.finishedExecution();
        }
    }
    
    public interface WorkflowJobSource{
        WorkflowJob getJob();
    }
    
    private static class GivenWorkflowJobSource implements WorkflowJobSource{
        
        private final WorkflowJob job;

        public GivenWorkflowJobSource(WorkflowJob job) {
            this.job = job;
        }

        @Override
        public WorkflowJob getJob() {
            return job;
        }
    }
    
    public interface CancelChecker{
        boolean isCancel();
    }
    
    private static class NullCancelChecker implements CancelChecker{
        public static final CancelChecker NULL_INSTANCE = new NullCancelChecker();

        @Override
        public boolean isCancel() {
            return false;
        }
        
        
    }
    
    public static class Builder{
        private WorkflowJobSource jobSource;
        /**
         * Defaults to a checker that never reports a cancel.
         */
        private CancelChecker cancelChecker = NullCancelChecker.NULL_INSTANCE;

        public Builder jobSource(WorkflowJobSource jobSource) {
            this.jobSource = jobSource;
            return this;
        }
        
        public Builder job(WorkflowJob job){
            return jobSource(new GivenWorkflowJobSource(job));
        }
        
        public Builder cancelChecker(CancelChecker cancelChecker){
            this.cancelChecker = cancelChecker;
            return this;
        }
        
        public WorkflowJobAsSimpleWorkflowJob finish(){
            if(jobSource == null){
                throw new IllegalStateException("A job-source must be given");
            }

            return new WorkflowJobAsSimpleWorkflowJob(jobSource, cancelChecker);
        }
    }
}
