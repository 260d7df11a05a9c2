/*
 * Keeps the jobs that the held job conflicts with, which JobGraphBuilder records as its
 * dependencies; null candidates are dropped.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.util.Filter;

class DependentFilter
  implements Filter<Job>
{
  final Job job;

  DependentFilter(JobGraphBuilder builder, Job job)
  {
    this.job = job;
  }

  @Override
  public boolean doesInclude(Job other) {
    if (other == null) return false;
    return this.job.conflictsWith(other);
  }
}
