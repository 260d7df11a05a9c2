/*
 * Represents the run of one workflow element, holding the connections that feed it and handing
 * itself to a shared executor when executed. The constructor requires all incoming connections to
 * share one target and sets the class key from the target's unique id. dependsOn reads those
 * connections to tell whether another element job produces input for this one, which lets a
 * scheduler order the jobs.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.Collection;
import java.util.Iterator;

public final class WorkflowElementJob extends AbstractWorkflowJob {
    private final WorkflowJobExecutor<WorkflowElementJob> jobExecutor;
    private final WorkflowElement target;
    private final Collection<WorkflowConnection> inConnections;

    public WorkflowElementJob(Collection<WorkflowConnection> inConnections, WorkflowJobExecutor<WorkflowElementJob> jobExecutor, WorkflowElement target) {
        checkForSameTarget(inConnections);
        this.target = target;
        this.inConnections = inConnections;
        this.jobExecutor = jobExecutor;
        setClassKey(this.target.getUniqueId());
    }

    /**
     * Compares each connection's target with the first one's. An empty or single-element
     * collection always passes.
     */
    private void checkForSameTarget(Collection<WorkflowConnection> inConnections) {
        Iterator<WorkflowConnection> iter = inConnections.iterator();
        if (iter.hasNext()) {
            WorkflowElement itworks = iter.next().getTarget();
            while (iter.hasNext()) {
                WorkflowConnection connection = iter.next();
                try {
                    if (!connection.getTarget().equals(itworks)) {
                        throw new IllegalArgumentException("All connections must have the same target");
                    }
                }
                catch (IllegalArgumentException e) {
                    throw passThroughException(e);
                }
            }
        }
    }

    public Collection<WorkflowConnection> getConnections() {
        return inConnections;
    }

    public WorkflowElement getTarget() {
        return target;
    }

    @Override
    public String toString() {
        return "Job for " + target;
    }

    public void execute() {
        jobExecutor.execute(this);
    }

    /**
     * True when any incoming connection's source equals the other job's target. With connections
     * A->C and B->C, the job for B gives true and the job for D gives false. Jobs of any other
     * type always give false.
     */
    public boolean dependsOn(WorkflowJob job) {
      try {
        if (job instanceof WorkflowElementJob) {
          return IterableTools.satisfyAny(inConnections, isJobAPredecessor(job));
        } else {
          return false;
        }
      }
      catch (IllegalArgumentException e) {
          throw passThroughException(e);
      }
    }


    private Predicate<WorkflowConnection> isJobAPredecessor(final WorkflowJob job) {
        return new Predicate<WorkflowConnection>() {
            public boolean isSatisfiedBy(WorkflowConnection obj) {
                WorkflowElementJob elementJob = (WorkflowElementJob) job;
                return (elementJob != null && elementJob.getTarget().equals(obj.getSource()));
            }
        };
    }

  /**
   * Returns the exception unchanged so callers rethrow it exactly as caught.
   */
  private static IllegalArgumentException passThroughException(
    IllegalArgumentException e) {
    {
      return e;
    }
  }
}
