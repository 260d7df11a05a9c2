package com.zalvevio.api.genomics.base.algo.assembly.io;

import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.persistence.PersistenceException;

/**
 * Adds to CasBuilder a way to pass its content to a target as clusters. A target based on
 * AbstractAssemblySequenceClusterTarget rejects calls made out of start, put, end order.
 */
public interface AssemblySequenceClusterCasBuilder extends CasBuilder
{
  /**
   * <p>Create the cluster objects that are part of this CasBuilder and pass
   * them to the given target.</p>
   *
   * @param clusterCount the number of clusters
   * @param ctr to keep track of the number of created sequences (match infos)
   * @param target the AssemblySequenceClusterTarget to call with data
   *
   * @throws PersistenceException
   * @throws InterruptedException
   */
  public void createObjects(int clusterCount, SingleInt ctr, AssemblySequenceClusterTarget target) throws PersistenceException, InterruptedException;
}
