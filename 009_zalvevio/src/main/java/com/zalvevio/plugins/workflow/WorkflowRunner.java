/*
 * Runs a set of jobs as one job, starting each only after its dependencies have finished.
 * prepare() puts every key of the dependency map in the pending set, then polls once per second
 * under the lock. Each round starts the jobs that are ready, or settles them without running, and
 * moves running jobs whose finish() has run into the finished list. When nothing is pending or
 * running, each job's errors are copied into the runner. Last, finish() completes any leftover
 * jobs and the listeners are told.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.util.IterableTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class WorkflowRunner extends AbstractJob
{
  private final List<JobListener> listeners = new ArrayList();

  /**
   * Guards pendingJobs and runningJobs between the polling loop and finish(), which is public and
   * can run while the loop polls.
   */
  private final Lock lock = new ReentrantLock();

  /**
   * Maps each job to the jobs that must finish before it starts; a dependency reaches finishedJobs
   * only if it is itself a key.
   */
  private final Map<Job, Collection<Job>> dependencies;
  private Set<Job> pendingJobs;
  private Set<Job> runningJobs;
  private Collection<Job> finishedJobs;
  private Collection<Job> failedJobs;

  public WorkflowRunner(String name, Map<Job, Collection<Job>> dependencyMap)
  {
    this.dependencies = dependencyMap;
    setName(name);
  }

  @Override
  public boolean conflictsWith(Job job)
  {
    return false;
  }

  @Override
  public final void prepare()
  {
    try {
      this.lock.lock();
      try {
        // New sets on each run; LinkedHashSet keeps the map's key order for start attempts.
        this.pendingJobs = new LinkedHashSet();
        this.runningJobs = new LinkedHashSet();
      } finally {
        this.lock.unlock();
      }

      this.finishedJobs = new ArrayList();
      this.failedJobs = new ArrayList();
      this.pendingJobs.addAll(this.dependencies.keySet());

      notifyStart();
      runUntilIdle();
      // getErrors() cannot throw here: the loop ends only after each job has left both sets
      // through finish() or with isStarted() true.
      for (Job job : this.dependencies.keySet()) {
        for (Throwable throwable : job.getErrors()) {
          reportError(throwable);
        }
      }
    }
    catch (Throwable error) {
      reportError(error);
    } finally {
      // finish() must come before notifyFinished(), whose getErrors() call throws until this
      // runner is complete; it also completes jobs left over when an error cut the loop short.
      finish();
      notifyFinished();
    }
  }

  private void runUntilIdle() throws InterruptedException {
    while (true) {
      this.lock.lock();
      try {
        if ((this.pendingJobs.isEmpty()) && (this.runningJobs.isEmpty())) break;
        startReadyJobs();
        collectFinished();
      }
      finally {
        this.lock.unlock();
      }

      // The lock is released before sleeping, so finish() is not blocked during the wait.
      Thread.sleep(1000L);
    }
  }

  @Override
  public void finish() {
    this.lock.lock();
    try {
      // Jobs that never started are finished too, which releases their awaitCompletion() callers.
      for (Job job : this.runningJobs) {
        job.finish();
      }
      for (Job job : this.pendingJobs) {
        job.finish();
      }
      this.runningJobs.clear();
      this.pendingJobs.clear();
    } finally {
      this.lock.unlock();
    }
    super.finish();
  }

  private void collectFinished()
  {
    Iterator iter = this.runningJobs.iterator();
    while (iter.hasNext()) {
      Job job = (Job)iter.next();
      // isStarted() reports that the job's finish() has run, so this collects completed jobs.
      if (job.isStarted())
        moveToFinished(iter, job);
    }
  }

  private void startReadyJobs()
  {
    Iterator iter = this.pendingJobs.iterator();
    while (iter.hasNext()) {
      Job job = (Job)iter.next();
      if (dependenciesSatisfied(job)) {
        iter.remove();
        // If B depends only on A and A ended with errors, B fails without running; a C that
        // depends only on B then fails the same way.
        if (allDependenciesFailed(job)) {
          // finish() comes before getErrors(), which throws on a job that is not complete.
          job.finish();
          this.finishedJobs.add(job);
          notifyJobFinished(job, job.getErrors());
          this.failedJobs.add(job);
          // Makes isFinished() false, so jobs downstream count this one as not succeeded.
          job.setCancelled(false);
        } else if (canSkip(job)) {
          job.finish();
          this.finishedJobs.add(job);
          notifyJobFinished(job, job.getErrors());
          job.setCancelled(false);
        } else {
          notifyJobStarted(job);
          // The job's prepare() runs while the lock is held, and the job stays running until its
          // isStarted() turns true.
          job.prepare();
          this.runningJobs.add(job);
        }
        continue;
      }

      // A pending job finished from outside, before its dependencies were met, is collected
      // without running.
      if (job.isStarted())
        moveToFinished(iter, job);
    }
  }

  private void moveToFinished(Iterator<Job> iter, Job job)
  {
    iter.remove();
    this.finishedJobs.add(job);
    notifyJobFinished(job, job.getErrors());
    // Only jobs with reported errors count as failed.
    if ((job.getErrors().size() > 0))
      this.failedJobs.add(job);
  }

  private void notifyStart()
  {
    for (JobListener listener : this.listeners)
      listener.onStart();
  }

  private void notifyFinished()
  {
    for (JobListener listener : this.listeners)
      listener.onErrors(getErrors());
  }

  private void notifyJobStarted(Job job)
  {
    // Calls onFinish as a job is about to run; notifyJobFinished calls onCancel when it ends.
    for (JobListener listener : this.listeners)
      listener.onFinish(new JobEvent(job));
  }

  private void notifyJobFinished(Job job, List<Throwable> errors)
  {
    for (JobListener listener : this.listeners)
      listener.onCancel(new JobEvent(job, errors));
  }

  private boolean dependenciesSatisfied(Job job)
  {
    Collection dependents = (Collection)this.dependencies.get(job);
    if (dependents.isEmpty()) {
      return true;
    }
    return IterableTools.satisfyAll(dependents, membershipPredicate(this.finishedJobs));
  }

  private boolean canSkip(Job job)
  {
    return allDependenciesMatch(job, notSucceededPredicate(this.finishedJobs));
  }

  private boolean allDependenciesMatch(Job job, Predicate<Job> predicate) {
    Collection dependents = (Collection)this.dependencies.get(job);
    boolean isEmpty = dependents.isEmpty();
    // A job with no dependencies yields false here, so it is always run, never failed or skipped.
    if (isEmpty) return false;
    int size = dependents.size();
    // For example, three dependencies with two matches give 2 != 3, so the result is false.
    boolean all = size == IterableTools.count(dependents, predicate);
    return all;
  }

  private boolean allDependenciesFailed(Job job) {
    return allDependenciesMatch(job, membershipPredicate(this.failedJobs));
  }

  private Predicate<Job> notSucceededPredicate(Collection<Job> collection) {
    return new NotSucceededPredicate(collection);
  }

  private Predicate<Job> membershipPredicate(Collection<Job> collection) {
    return new MembershipPredicate(collection);
  }
}
