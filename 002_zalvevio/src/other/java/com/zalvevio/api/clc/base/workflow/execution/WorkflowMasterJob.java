/*
 * Coordinates a workflow run: jobs with no predecessors start at once, the rest wait in a pending
 * map, and a polling loop checks for finished jobs every 250 ms. When a job finishes, its
 * descendants drop it from their wait lists. A descendant whose list empties is started, or is
 * stopped and marked unsuccessful when a predecessor failed or all predecessors were unsuccessful.
 * One lock guards the job collections, and the failures of every finished job are copied into this
 * job at the end.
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

final class WorkflowMasterJob extends AbstractWorkflowJob {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Workflow, "WorkflowMasterJob");
    private Collection<WorkflowJob> finishedJobs;
    /**
     * Jobs that reported failures or were cancelled because of a failed predecessor; read by
     * hasUpstreamExceptions.
     */
    private Set<WorkflowJob> failedJobs;
    private Set<WorkflowJob> runningJobs;
    /**
     * Job to the predecessors it still waits for; entries shrink as predecessors finish.
     */
    private Map<WorkflowJob, Collection<WorkflowJob>> pendingJobs;
    /**
     * Guards the four collections shared by setup, the polling loop and stop.
     */
    private final Lock lock = new ReentrantLock();
    private final WorkflowDependencyHandler dependencyHandler;

    WorkflowMasterJob(String id, WorkflowDependencyHandler dependencyHandler) {
        this.dependencyHandler = dependencyHandler;
        setClassKey(id);
    }

    /**
     * Collections are recreated on every call. The lock is released before polling so that stop
     * can take it between rounds.
     */
    public final void execute() {
        try {
            lock.lock();
            try{
                pendingJobs = new HashMap<WorkflowJob, Collection<WorkflowJob>>();
                runningJobs = new LinkedHashSet<WorkflowJob>();
                finishedJobs = CreateList.of();
                failedJobs = new HashSet<WorkflowJob>();
                notifyStartExecution();
                // Each entry maps a job to its predecessors; an empty list means it can start now.
                // Pending lists are copied because doFinish removes from them.
                final Map<WorkflowJob,List<WorkflowJob>> execution = dependencyHandler.getDependencyGraph();
                for (Map.Entry<WorkflowJob, List<WorkflowJob>> workflowJobListEntry : execution.entrySet()) {
                    List<WorkflowJob> jobListEntry = workflowJobListEntry.getValue();
                    try{
                        if(jobListEntry.isEmpty()){
                            startJob(workflowJobListEntry.getKey());
                        }else{
                            pendingJobs.put(workflowJobListEntry.getKey(), new LinkedList<WorkflowJob>(jobListEntry));
                        }
                    } catch (Throwable e) {
                        throw e;
                    }
                }
            }finally {
                lock.unlock();
            }
            runJobs();
            for (WorkflowJob job : finishedJobs) {
                List<Throwable> failures = job.getFailures();
                for (Throwable failure : failures) {
                    addFailure(failure);
                }
            }
        }catch (Throwable e) {
            addFailure(e);
        }finally {
            // stop runs even after a normal finish, clearing anything still running or pending
            // before listeners hear that the run ended.
            stop();
            notifyFinishedExecution();
        }
    }

    private void runJobs() throws InterruptedException {
        while (true) {
            boolean finished;
            lock.lock();
            try{
                finished = runningJobs.isEmpty();
                if(finished) return;
                iterateJobs();
            }catch (Exception e) {
                LOGGER.error("",  e);
            } finally {
                lock.unlock();
            }
            Thread.sleep(250);
        }
    }

    @Override
    public void stop() {
        lock.lock();
        try{
            for (WorkflowJob runningJob : runningJobs) {
                runningJob.stop();
            }
            for (WorkflowJob workflowJob : pendingJobs.keySet()) {
                workflowJob.stop();
            }
            runningJobs.clear();
            pendingJobs.clear();
        }finally {
            lock.unlock();
        }
        super.stop();
    }

    /**
     * The first pass removes done jobs from the running set and finishes them, gathering
     * descendants whose waits are now empty. The loop settles those descendants and repeats while
     * settling frees more. Example: A fails; B waits only on A, so B is stopped, finished and
     * added to failedJobs, which frees C, and C is stopped on the next pass.
     */
    private void iterateJobs() {
        List<WorkflowJob> jobs = CreateList.of();
        Iterator<WorkflowJob> it = runningJobs.iterator();
        while (it.hasNext()) {
            WorkflowJob workflowJob = it.next();
            if (workflowJob.isDone()) {
                it.remove();
                jobs.addAll(doFinish(workflowJob));
            }
        }
        do{
            List<WorkflowJob> jobsToFinish = CreateList.of();
            for (WorkflowJob pendingJob : jobs) {
                pendingJobs.remove(pendingJob);
                if(pendingJob.isDone()){
                    jobsToFinish.addAll(doFinish(pendingJob));
                }else if(hasUpstreamExceptions(pendingJob)){
                    pendingJob.stop();
                    jobsToFinish.addAll(doFinish(pendingJob));
                    failedJobs.add(pendingJob);
                    pendingJob.setSuccessful(false);
                }else if(hasUnsuccessful(pendingJob)){
                    pendingJob.stop();
                    jobsToFinish.addAll(doFinish(pendingJob));
                    pendingJob.setSuccessful(false);
                }else{
                    startJob(pendingJob);
                }
            }
            jobs = jobsToFinish;
        }while(!jobs.isEmpty());
    }

    private void startJob(WorkflowJob pendingJob) {
        notifyStartExecution(pendingJob);
        pendingJob.execute();
        runningJobs.add(pendingJob);
    }

    private Collection<WorkflowJob> doFinish(WorkflowJob job) {
        finishedJobs.add(job);
        notifyFinishedExecution(job, job.getFailures());
        if(job.getFailures().size() > 0){
            failedJobs.add(job);
        }
        List<WorkflowJob> jobsToStart = new ArrayList<WorkflowJob>();
        for (WorkflowJob descendentJob : dependencyHandler.getDescendantJobs(job)) {
            Collection<WorkflowJob> childJobs = pendingJobs.get(descendentJob);
            // A descendant absent from the pending map is skipped with a warning instead of an
            // exception.
            if (childJobs == null) {
                LOGGER.warn("Internal error. A job finished and resolved a dependency for a job that is missing.");
                continue;
            }
            // The descendant is returned only by the finish that empties its list.
            childJobs.remove(job);
            if (childJobs.isEmpty()) {
                jobsToStart.add(descendentJob);
            }
        }
        return jobsToStart;
    }

    /**
     * Needs at least one predecessor, so a job with none is never skipped here; one successful
     * predecessor is enough to start it.
     */
    private boolean hasUnsuccessful(final WorkflowJob pendingJob) {
        Collection<WorkflowJob> dependentJobs = dependencyHandler.getPredecessorJobs(pendingJob);
        return !dependentJobs.isEmpty() && dependentJobs.size() == IterableTools.count(dependentJobs, hasUnsuccessfulJob(finishedJobs));
    }

    private boolean hasUpstreamExceptions(final WorkflowJob pendingJob){
        Collection<WorkflowJob> dependentJobs = dependencyHandler.getPredecessorJobs(pendingJob);
        return IterableTools.count(dependentJobs, isContainedIn(failedJobs)) > 0;
    }

    private Predicate<WorkflowJob> hasUnsuccessfulJob(final Collection<WorkflowJob> suspectJobs){
        return new Predicate<WorkflowJob>() {
            @Override
            public boolean isSatisfiedBy(WorkflowJob workflowJob) {
                return suspectJobs.contains(workflowJob) && !workflowJob.wasSuccessful();
            }
        };
    }

    private Predicate<WorkflowJob> isContainedIn(final Collection<WorkflowJob> jobs){
        return new Predicate<WorkflowJob>() {
            @Override
            public boolean isSatisfiedBy(WorkflowJob workflowJob) {
                return jobs.contains(workflowJob);
            }
        };
    }

}
