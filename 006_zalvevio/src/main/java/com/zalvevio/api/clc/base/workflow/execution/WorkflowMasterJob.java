/*
 * Runs a dependency graph of workflow jobs by polling. execute starts every job with no
 * dependencies, then checks the running jobs every 250 ms. Each finished job releases descendants
 * whose list of unresolved dependencies has become empty. A released job is started; if a
 * predecessor failed, or all predecessors were unsuccessful, it is instead stopped and marked
 * unsuccessful, which cascades further down. One lock guards all job collections across execute,
 * the polling loop and stop. At the end, failures of finished jobs are copied onto this master
 * job.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IterableTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

/**
 * Manages jobs that have workflow processors as job children.
 * Failures of those job children propagate into this master job.
 * 
 * The execution plan follows this strategy.
 * 1: Execute all jobs that do not have dependencies
 * 2: Once a job is done, resolve it as a dependency of its descendants.
 * 3: When all dependencies of a descendant are resolved, start it
 * 4: If an upstream job failed, or all upstream jobs were unsuccessful, stop the descendant and mark it unsuccessful.
 * 5: ...repeat
 */
final class WorkflowMasterJob extends AbstractWorkflowJob {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Workflow, WorkflowMasterJob.class.getSimpleName());
    /**
     * Every job that has passed through doFinish. It is read after runJobs to collect failures,
     * and by hasUnsuccessful.
     */
    private Collection<WorkflowJob> finishedJobs;
    /**
     * Jobs that reported failures, plus jobs skipped because a predecessor failed;
     * hasUpstreamExceptions checks membership here.
     */
    private Set<WorkflowJob> failedJobs;
    private Set<WorkflowJob> runningJobs;
    /**
     * Jobs not yet started, mapped to their unresolved dependencies. doFinish shrinks these lists,
     * and iterateJobs removes a job once it is released.
     */
    private Map<WorkflowJob, Collection<WorkflowJob>> pendingJobs;
    private final Lock lock = new ReentrantLock();
    private final WorkflowDependencyHandler dependencyHandler;
    /**
     * Set by stop. It silences the missing-job warning in doFinish, because stop clears
     * pendingJobs.
     */
    private volatile boolean cancelled = false;

    WorkflowMasterJob(String id, WorkflowDependencyHandler dependencyHandler) {
        this.dependencyHandler = dependencyHandler;
        setClassKey(id);
    }

    @Override
    public final void execute() {
        try {
            // hold the lock while setting up state and starting the initial jobs.
            lock.lock();
            try {
                pendingJobs = new HashMap<WorkflowJob, Collection<WorkflowJob>>();
                runningJobs = new LinkedHashSet<WorkflowJob>();
                finishedJobs = CreateList.of();
                failedJobs = new HashSet<WorkflowJob>();

                notifyStartExecution();

                // Each key maps to its direct predecessors. A job with none starts at once; the
                // others wait with their own copy of the list, which doFinish can shrink.
                Map<WorkflowJob, List<WorkflowJob>> dependencyGraph = dependencyHandler.getDependencyGraph();

                for (Map.Entry<WorkflowJob, List<WorkflowJob>> jobAndDeps : dependencyGraph.entrySet()) {
                    WorkflowJob job = jobAndDeps.getKey();
                    List<WorkflowJob> deps = jobAndDeps.getValue();
                    if (deps.isEmpty()) {
                        startJob(job);
                    }
                    else {
                        pendingJobs.put(job, new LinkedList<WorkflowJob>(deps));
                    }
                }
            } finally {
                lock.unlock();
            }

            // Blocks until no job is running. It runs outside the lock so stop can act between
            // polls.
            runJobs();
            for (WorkflowJob job : finishedJobs) {
                for (Throwable throwable : job.getFailures()) {
                    addFailure(throwable);
                }
            }
        } catch (Throwable t) {
            addFailure(t);
        } finally {
            setDone();
            List<Throwable> finishFailures = notifyFinishedExecution();
            finishFailures.forEach(this::addFailure);

        }
    }

    private void runJobs() throws InterruptedException {
        while (true) {
            lock.lock();
            try {

                // The loop ends when nothing is running, so a pending job whose dependencies never
                // resolve does not keep it alive.
                if (runningJobs.isEmpty()) {
                    break;
                }

                iterateJobs();
            } catch (Exception e) {
                LOGGER.error("", e);
            } finally {
                lock.unlock();
            }
            // Sleeps without holding the lock, so a finished job is noticed up to 250 ms later.
            Thread.sleep(250L);

        }
    }

    @Override
    public void stop() {
        // Stops running and pending jobs and clears pendingJobs, so nothing is released
        // afterwards. Running jobs stay in runningJobs until they report done.
        lock.lock();
        try {
            for (WorkflowJob job : runningJobs) {
                job.stop();
            }
            for (WorkflowJob job : pendingJobs.keySet()) {
                job.stop();
            }
            pendingJobs.clear();
            cancelled = true;
        } finally {
            lock.unlock();
        }

    }

    private void iterateJobs() {
        // collect the descendants of finished running jobs as the next batch to process.
        List<WorkflowJob> readyJobs = CreateList.of();
        Iterator<WorkflowJob> it = runningJobs.iterator();
        while (it.hasNext()) {
            WorkflowJob job = it.next();
            // Removing through the iterator keeps the set consistent while it is being scanned.
            if (job.isDone()) {
                it.remove();
                readyJobs.addAll(doFinish(job));
            }
        }

        // Handles released jobs in waves. A skipped job is finished at once, so its descendants
        // are examined in the next wave of this same call rather than at the next poll.
        do {
            List<WorkflowJob> descendantJobs = CreateList.of();
            for (WorkflowJob job : readyJobs) {

                pendingJobs.remove(job);

                // Already done: just finish it and pass on its descendants.
                if (job.isDone()) {
                    descendantJobs.addAll(doFinish(job));
                }
                else if (hasUpstreamExceptions(job)) {
                    job.stop();
                    descendantJobs.addAll(doFinish(job));
                    failedJobs.add(job);
                    job.setSuccessful(false);
                }
                else if (hasUnsuccessful(job)) {
                    job.stop();
                    descendantJobs.addAll(doFinish(job));
                    job.setSuccessful(false);
                }
                else {
                    startJob(job);
                }
            }
            readyJobs = descendantJobs;
        } while (!readyJobs.isEmpty());

    }

    /**
     * Notifies before executing, and adds the job to runningJobs only after execute returns.
     */
    private void startJob(WorkflowJob job) {
        notifyStartExecution(job);
        job.execute();
        runningJobs.add(job);
    }

    /**
     * @return a collection of jobs whose dependencies are now all resolved
     */
    private Collection<WorkflowJob> doFinish(WorkflowJob job) {
        // Marks the job finished, records it as failed if it reported failures, and removes it
        // from each descendant's pending list.
        finishedJobs.add(job);
        notifyFinishedExecution(job, job.getFailures());
        if (job.getFailures().size() > 0) {
            failedJobs.add(job);
        }
        List<WorkflowJob> readyToRun = new ArrayList<WorkflowJob>();
        for (WorkflowJob descendantJob : dependencyHandler.getDescendantJobs(job)) {
            Collection<WorkflowJob> dependencies = pendingJobs.get(descendantJob);
            // No entry: either the descendant was already released or stop cleared the map.
            if (dependencies == null) {
                if (!cancelled) {
                    LOGGER.warn("Internal error. A job finished and resolved a dependency for a job that is missing.");
                }
                continue;
            }
            dependencies.remove(job);
            // A job waiting on A and B is returned only by whichever of the two calls resolves its
            // last dependency.
            if (dependencies.isEmpty()) {
                readyToRun.add(descendantJob);
            }
        }
        return readyToRun;
    }

    private boolean hasUnsuccessful(WorkflowJob job) {
        Collection<WorkflowJob> dependencies = dependencyHandler.getPredecessorJobs(job);
        if (dependencies.isEmpty()) {
            return false;
        }
        // True only when every predecessor is finished and unsuccessful; a job with no
        // predecessors gives false.
        return dependencies.size() == IterableTools.count(dependencies, hasUnsuccessfulJob(finishedJobs));
    }

    private boolean hasUpstreamExceptions(WorkflowJob job) {
        // True when at least one predecessor is in failedJobs.
        return IterableTools.count(dependencyHandler.getPredecessorJobs(job), isContainedIn(failedJobs)) > 0;
    }

    private Predicate<WorkflowJob> hasUnsuccessfulJob(final Collection<WorkflowJob> collection) {
        return new Predicate<WorkflowJob>() {
            @Override
            public boolean isSatisfiedBy(WorkflowJob t) {
                return collection.contains(t) && !t.wasSuccessful();
            }
        };
    }

    private Predicate<WorkflowJob> isContainedIn(final Collection<WorkflowJob> collection) {
        return new Predicate<WorkflowJob>() {
            @Override
            public boolean isSatisfiedBy(WorkflowJob t) {
                return collection.contains(t);
            }
        };
    }

}
