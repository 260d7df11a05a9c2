package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Superclass to workflow jobs, containing support for starting/stopping them, keeping track
 * of results, and waiting for them.
 *
 * @see WorkflowJob
 * @see WorkflowJobExecutor
 */
public abstract class AbstractWorkflowJob implements WorkflowJob {
    /**
     * The done flag gives a non-blocking isDone; the latch with count 1 lets awaitDone block until
     * the single countDown in setDone.
     */
    private final AtomicBoolean done = new AtomicBoolean(false);
    private final CountDownLatch doneLatch = new CountDownLatch(1);
    private final List<Throwable> failures = CreateList.of();
    private String id = "workflowjob";
    /**
     * Independent of the failures list: setSuccessful(true) does not clear recorded failures,
     * because wasSuccessful also requires the list to be empty.
     */
    private boolean successful = true;
    private String processId = "";
    private final List<WorkflowExecutionListener> workflowExecutionListeners = CreateList.of();

    private Activity activity;
    private final String uniqueId = UUID.randomUUID().toString();

    protected AbstractWorkflowJob() {
    }

    @Override
    public final void addWorkflowExecutionListener(WorkflowExecutionListener workflowExecutionListener) {
        workflowExecutionListeners.add(workflowExecutionListener);
    }

    @Override
    public final String getUniqueId() {
        return uniqueId;
    }

    @Override
    public final Activity getActivity() {
        return activity;
    }

    @Override
    public final void setActivity(Activity activity) {
        this.activity = activity;
    }

    // Specific methods to AbstractWorkflowJob.

    /**
     * Notifies workflow execution listeners, as the top-level workflow-job has just started.
     */
    protected final void notifyStartExecution() {
        // Unlike notifyFinishedExecution, a throwing listener ends this loop and the exception
        // propagates.
        for (WorkflowExecutionListener each : workflowExecutionListeners) {
            each.startExecution();
        }
    }

    /**
     * Notifies registered listeners, as the top-level workflow-job has done execution.
     *
     * @return exceptions thrown by listeners (this method only guarantees that all listeners get invoked)
     */
    protected final List<Throwable> notifyFinishedExecution() {
        // This local list holds listener exceptions only and shadows the job's failures field.
        List<Throwable> failures = new ArrayList<Throwable>();

        for (WorkflowExecutionListener each : workflowExecutionListeners) {

            try {
                // getFailures throws IllegalStateException until setDone has run. Called earlier,
                // every listener fails and each exception ends up in the returned list.
                each.finishedExecution(getFailures());
            } catch (Throwable e) {
                // If listeners fail, we still call all others.
                failures.add(e);
            }

        }

        return failures;
    }


    /**
     * These per-job overloads do not catch listener exceptions either.
     */
    protected final void notifyStartExecution(WorkflowJob job) {
        for (WorkflowExecutionListener each : workflowExecutionListeners) {
            each.startExecute(new WorkflowExecutionEvent(job));
        }
    }

    protected final void notifyFinishedExecution(WorkflowJob job, List<Throwable> failures) {
        for (WorkflowExecutionListener each : workflowExecutionListeners) {
            each.finishExecute(new WorkflowExecutionEvent(job, failures));
        }
    }

    // Implement WorkflowJob

    @Override
    public final void addFailure(Throwable failure) {
        failures.add(failure);
        successful = false;
    }

    @Override
    public final void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    @Override
    public final boolean wasSuccessful() {
        return successful && failures.isEmpty();
    }

    @Override
    public final boolean isDone() {
        return done.get();
    }

    @Override
    public boolean dependsOn(WorkflowJob job) {
        return false;
    }

    @Override
    public final void awaitDone() throws InterruptedException {
        doneLatch.await();
    }

    @Override
    public final List<Throwable> getFailures() {
        checkDone();
        return Collections.unmodifiableList(failures);
    }

    /**
     * @return list of failures (modifiable), does not check if job is done
     * @see #getFailures()
     */
    protected List<Throwable> getFailuresNoCheck() {
        return failures;
    }

    @Override
    public final String getClassKey() {
        return id;
    }

    protected final void setClassKey(String id) {
        this.id = id;
    }

    /**
     * Implement to stop this job as soon as possible.
     */
    @Override
    public abstract void stop();

    /**
     * The flag is set before the latch is released, so a thread woken in awaitDone sees isDone
     * true and can call getFailures without an exception.
     */
    protected final void setDone() {
        done.set(true);
        doneLatch.countDown();
    }

    private void checkDone() {
        if (!done.get()) {
            throw new IllegalStateException("Job not done yet " + this);
        }
    }

    @Override
    public String getProcessId() {
        return processId;
    }

    @Override
    public void setProcessId(String processId) {
        this.processId = processId;
    }

}
