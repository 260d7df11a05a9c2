/*
 * Runs a set of workflow jobs in dependency order and folds their failures into its own. execute()
 * first starts every job the dependency handler reports with no dependencies and parks the others
 * in pendingJobs with a mutable copy of their dependency list. It then polls every 250 ms,
 * retiring done jobs, releasing their descendants and starting, or skipping, those whose
 * dependencies are all resolved. The four job collections are shared with stop(), and each pass
 * over them runs under the same lock.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.util.IterableTools;

import org.slf4j.Logger;

final class WorkflowMasterJob extends AbstractWorkflowJob {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Workflow, "WorkflowMasterJob");
    /**
     * Every job that has been retired, whether it ran, was skipped or was stopped; execute() reads
     * each one's failures at the end.
     */
    private java.util.Collection<WorkflowJob> finishedJobs;
    /**
     * Jobs with failures or jobs skipped because a predecessor is in this set; this set is what
     * propagates the skip downstream.
     */
    private java.util.Set<WorkflowJob> failedJobs;
    /**
     * Insertion-ordered, so jobs are checked for completion in the order they were started.
     */
    private java.util.Set<WorkflowJob> runningJobs;
    /**
     * Maps a waiting job to the dependencies that have not finished yet; doFinish shrinks each
     * list and releases the job when it is empty.
     */
    private java.util.Map<WorkflowJob, java.util.Collection<WorkflowJob>> pendingJobs;
    private final java.util.concurrent.locks.Lock lock = new java.util.concurrent.locks.ReentrantLock();
    private final WorkflowDependencyHandler dependencyHandler;

    WorkflowMasterJob(String jobId, WorkflowDependencyHandler dependencyHandler) {
        this.dependencyHandler = dependencyHandler;
        this.setClassKey(jobId);
    }

    @Override
    public final void execute() {
        try {
            // Collections are created and jobs started under the lock so a concurrent stop() sees
            // a consistent state.
            lock.lock();
            try {
                pendingJobs = new java.util.HashMap<>();
                runningJobs = new java.util.LinkedHashSet<>();
                finishedJobs = com.zalvevio.api.base.util.CreateList.<WorkflowJob>of();
                failedJobs = new java.util.HashSet<>();
                notifyStartExecution();
                for (java.util.Map.Entry<WorkflowJob, java.util.List<WorkflowJob>> entry : dependencyHandler.getDependencyGraph().entrySet()) {
                    WorkflowJob job = entry.getKey();
                    java.util.List<WorkflowJob> dependencies = entry.getValue();
                    if (dependencies.isEmpty()) {
                        startJob(job);
                    } else {
                        pendingJobs.put(job, new java.util.LinkedList<WorkflowJob>(dependencies));
                    }
                }
            } finally {
                lock.unlock();
            }
            // Polling runs outside this lock block because runJobs takes the lock itself on each
            // pass and sleeps without it.
            runJobs();
            for (WorkflowJob job : finishedJobs) {
                for (Throwable failure : job.getFailures()) {
                    addFailure(failure);
                }
            }
        } catch (Throwable e) {
            addFailure(e);
        } finally {
            // Always reached, so pending and running jobs are stopped even after an error; the
            // lock is reentrant, so stop() may be called on this thread.
            stop();
            notifyFinishedExecution();
        }
    }

    private void runJobs() throws InterruptedException {
        while (true) {
            lock.lock();
            try {
                // Ends as soon as nothing is running; jobs still pending at that point are stopped
                // by stop() in execute().
                if (runningJobs.isEmpty())
                    break;
                iterateJobs();
            } catch (Exception e) {
                // An error in one pass is logged and polling continues.
                LOGGER.error("", e);
            } finally {
                lock.unlock();
            }
            Thread.sleep(250);
        }
    }

    @Override
    public void stop() {
        lock.lock();
        try {
            for (WorkflowJob job : runningJobs) {
                job.stop();
            }
            for (WorkflowJob job : pendingJobs.keySet()) {
                job.stop();
            }
            runningJobs.clear();
            pendingJobs.clear();
        } finally {
            lock.unlock();
        }
        super.stop();
    }

    private void iterateJobs() {
        java.util.List<WorkflowJob> readyJobs = com.zalvevio.api.base.util.CreateList.<WorkflowJob>of();
        for (java.util.Iterator<WorkflowJob> runningIt = runningJobs.iterator(); runningIt.hasNext();) {
            WorkflowJob runningJob = runningIt.next();
            if (runningJob.isDone()) {
                runningIt.remove();
                // Descendants whose last open dependency was this job become ready.
                readyJobs.addAll(doFinish(runningJob));
            }
        }
        // Skipped jobs are retired at once, so their descendants are decided in the same pass
        // instead of waiting for the next poll.
        while (!readyJobs.isEmpty()) {
            java.util.List<WorkflowJob> nextJobs = com.zalvevio.api.base.util.CreateList.<WorkflowJob>of();

            for (WorkflowJob readyJob : readyJobs) {
                pendingJobs.remove(readyJob);
                if (readyJob.isDone()) {
                    nextJobs.addAll(doFinish(readyJob));
                } else if (hasUpstreamExceptions(readyJob)) {
                    readyJob.stop();
                    nextJobs.addAll(doFinish(readyJob));
                    failedJobs.add(readyJob);
                    readyJob.setSuccessful(false);
                } else if (hasUnsuccessful(readyJob)) {
                    readyJob.stop();
                    nextJobs.addAll(doFinish(readyJob));
                    readyJob.setSuccessful(false);
                } else {
                    startJob(readyJob);
                }
            }
            readyJobs = nextJobs;
        }
    }

    private void startJob(WorkflowJob readyJob) {
        notifyStartExecution(readyJob);
        readyJob.execute();
        runningJobs.add(readyJob);
    }

    private java.util.Collection<WorkflowJob> doFinish(WorkflowJob finished) {
        finishedJobs.add(finished);
        notifyFinishedExecution(finished, finished.getFailures());
        if (finished.getFailures().size() > 0) {
            failedJobs.add(finished);
        }
        java.util.List<WorkflowJob> list = new java.util.ArrayList<>();
        for (WorkflowJob job : dependencyHandler.getDescendantJobs(finished)) {
            java.util.Collection<WorkflowJob> dependencies = pendingJobs.get(job);
            if (dependencies == null) {
            	// Also reached when a descendant is already out of pendingJobs, e.g. because it
            	// was started or skipped earlier.
            	LOGGER.warn("Internal error. A job finished and resolved a dependency for a job that is missing.");
                continue;
            }
            dependencies.remove(finished);
            if (dependencies.isEmpty()) {
                list.add(job);
            }
        }
        return list;
    }

    private boolean hasUnsuccessful(WorkflowJob readyJob) {
        java.util.Collection<WorkflowJob> pressuposes = dependencyHandler.getPredecessorJobs(readyJob);
        if (pressuposes.isEmpty()) {
            return false;
        }
        // True only if each predecessor is in finishedJobs and unsuccessful: with 3 predecessors
        // of which 2 are unsuccessful, count 2 differs from 3, so the job still starts.
        return pressuposes.size() == IterableTools.count(pressuposes, hasUnsuccessfulJob(finishedJobs));
    }

    private boolean hasUpstreamExceptions(WorkflowJob readyJob) {
        return IterableTools.count(dependencyHandler.getPredecessorJobs(readyJob), isContainedIn(failedJobs)) > 0;

    }

    private Predicate<WorkflowJob> hasUnsuccessfulJob(final java.util.Collection<WorkflowJob> collection) {
        return new Predicate<WorkflowJob>() {
            @Override
            public boolean isSatisfiedBy(WorkflowJob item) {
                return collection.contains(item) && !item.wasSuccessful();
            }
        };
    }

    private Predicate<WorkflowJob> isContainedIn(final java.util.Collection<WorkflowJob> failedJobs) {
        return new Predicate<WorkflowJob>() {
            @Override
            public boolean isSatisfiedBy(WorkflowJob item) {
                return failedJobs.contains(item);
            }
        };
    }
}
