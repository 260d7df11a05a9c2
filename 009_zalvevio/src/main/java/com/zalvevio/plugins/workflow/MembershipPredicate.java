/*
 * Holds for a job contained in the given collection; WorkflowRunner applies it to its finished and
 * failed lists.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.math.misc.Predicate;

import java.util.Collection;

class MembershipPredicate
  implements Predicate<Job>
{
  final Collection collection;

  MembershipPredicate(Collection collection)
  {
    this.collection = collection;
  }

  @Override
  public boolean isSatisfiedBy(Job job) {
    return this.collection.contains(job);
  }
}
