/*
 * Receives assembly sequence clusters: start with an expected count, then put for each real
 * cluster or putEmpty for a reference-only one, then end; hasEnded and getClusterCount report
 * progress.
 */
package com.zalvevio.api.genomics.base.algo.assembly.io;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;

public interface AssemblySequenceClusterTarget
{
  public void start(int expectedClusterCount) throws InterruptedException;

  public void put(AssemblySequenceCluster cl) throws InterruptedException;

  public void putEmpty(Sequence ref) throws InterruptedException;

  public void end() throws InterruptedException;

  public boolean hasEnded();

  public int getClusterCount();
}
