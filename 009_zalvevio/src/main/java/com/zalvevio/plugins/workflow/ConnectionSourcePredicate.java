/*
 * Tests whether a connection starts at the target of the held ConnectionJob;
 * ConnectionJob.conflictsWith uses it to find upstream jobs.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;

class ConnectionSourcePredicate
  implements Predicate<WorkflowConnection<? extends WorkflowElement>>
{
  final Job job;

  ConnectionSourcePredicate(Job job)
  {
    this.job = job;
  }

  @Override
  public boolean isSatisfiedBy(WorkflowConnection<? extends WorkflowElement> connection) {
    ConnectionJob connectionJob = (ConnectionJob)this.job;
    // The cast runs first, so a job of another type throws ClassCastException; only a null job
    // yields false.
    if (connectionJob == null) return false;
    return connectionJob.getTarget().equals(connection.getSource());
  }
}
