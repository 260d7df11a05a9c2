/*
 * Builds the dependency map that WorkflowRunner consumes. Subclasses supply the jobs. Each job is
 * then tested against every job in the same collection, and the jobs it conflicts with become its
 * dependencies.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.workflow.Workflow;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class JobGraphBuilder
  implements WorkflowDependencyMapper
{
  @Override
  public final Map<Job, Collection<Job>> buildDependencyMap(Workflow workflow)
  {
    Collection<Job> jobs = createJobs(workflow);
    // Every job gets an entry, even one with no dependencies, because WorkflowRunner looks up the
    // list for each job it holds.
    Map dependencies = new HashMap();

    for (Job job : jobs) {
      // A job is tested against itself as well, so a job that conflicts with itself lists itself
      // as a dependency.
      dependencies.put(job, findDependents(jobs, job));
    }

    return dependencies;
  }

  private List<Job> findDependents(Collection<Job> jobs, Job job) {
    return IterableTools.getFilteredList(jobs, new DependentFilter(this, job));
  }

  protected abstract Collection<Job> createJobs(Workflow workflow);
}
