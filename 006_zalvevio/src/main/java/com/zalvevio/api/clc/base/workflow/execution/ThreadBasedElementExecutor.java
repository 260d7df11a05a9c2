package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.workflow.WorkflowElement;

/**
 * Convenience base for a WorkflowJobExecutor that spawns a thread for the job,
 * and binds inputs and outputs using a callback.
 *
 * @param <V> set/property value
 */
public abstract class ThreadBasedElementExecutor<V> extends ThreadBasedExecutor<WorkflowElementJob> {
    private final WorkflowWiring<V> wiring;
    private final WorkflowElementWiring<V> elementWiring;

    /**
     * Constructs an executor, based on passed argument logic.
     *
     * @param wiring        wiring logic
     * @param elementWiring callback to get/set model data
     */
    protected ThreadBasedElementExecutor(WorkflowWiring<V> wiring, WorkflowElementWiring<V> elementWiring) {
        this.wiring = wiring;
        this.elementWiring = elementWiring;
    }

    /**
     * Wires the job using {@link #wiring passed wiring} and starts it if wiring succeeded.
     *
     * @param job workflow element
     */
    @Override
    protected final void innerExecute(WorkflowElementJob job) throws Exception {
        // Declared outside the try so the handler receives it. It is still null if getTarget
        // itself threw.
        WorkflowElement element = null;

        try {
            element = job.getTarget();
            // A false result only marks the job unsuccessful without recording a failure. The job
            // is still marked done by ThreadBasedExecutor.
            if (!wiring.wire(job, this.elementWiring)) {
                // do not start
                job.setSuccessful(false);
                return;
            }

        } catch (Exception e) {
            // Problems with initialization:
            handleInitializationException(job, e, element);
            // Reached only when an override of the handler returns normally. The default rethrows,
            // and ThreadBasedExecutor records the exception as a failure.
            job.setSuccessful(false);
            return;
        }

        // Kept outside the try, so exceptions from startJob bypass handleInitializationException
        // and become job failures in ThreadBasedExecutor.
        startJob(job, element);
    }

    /**
     * Starts job, passed inputs and outputs are ready at this point.
     *
     * @param job     actual job
     * @param element element of job (just a cast if need be)
     * @throws Exception if anything should go wrong
     */
    protected abstract void startJob(WorkflowElementJob job, WorkflowElement element) throws Exception;

    /**
     * Invoked when something goes wrong when calling wiring, e.g. element cannot be cast by impl.
     * <p/>
     * Default implementation just throws exception, so that the job becomes unsuccessful.
     *
     * @param job       the job
     * @param exception the exception
     * @param element   the actual element
     */
    protected void handleInitializationException(WorkflowElementJob job, Exception exception, WorkflowElement element) throws Exception {
        throw exception;
    }
}
