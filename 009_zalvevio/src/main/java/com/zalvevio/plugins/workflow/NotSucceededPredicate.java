/*
 * Holds for a job that is in the given collection and whose isFinished() is false, meaning it has
 * errors or was marked unsuccessful.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.math.misc.Predicate;

import java.util.Collection;

class NotSucceededPredicate
  implements Predicate<Job>
{
  final Collection collection;

  NotSucceededPredicate(Collection collection)
  {
    this.collection = collection;
  }

  @Override
  public boolean isSatisfiedBy(Job job) {
    if (!this.collection.contains(job)) return false;
    return !job.isFinished();
  }
}
