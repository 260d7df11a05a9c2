package com.zalvevio.api.genomics.base.algo.assembly.io;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;

/**
 * A place to put assembly sequence clusters.
 */
public abstract class AbstractAssemblySequenceClusterTarget
implements AssemblySequenceClusterTarget
{
  /**
   * Initialize the place to put sequence clusters.
   * 
   * @param expectedClusterCount how many clusters to expect
   * 
   * @throws InterruptedException 
   */
  @Override
  public final void start(int expectedClusterCount) throws InterruptedException
  {
    // Start is allowed once only. The state goes NOT_STARTED, then IN_PROGRESS, then ENDED, and
    // never back, so calling start again after end also throws.
    if (state != State.NOT_STARTED)
    {
      throw new IllegalStateException();
    }
    // The state changes before startInner runs. If the hook throws, the target stays IN_PROGRESS
    // and start cannot be retried.
    state = State.IN_PROGRESS;
    this.expectedClusterCount = expectedClusterCount;
    startInner(expectedClusterCount);
  }

  /**
   * End the creation process for the sequence clusters.
   * 
   * @throws InterruptedException 
   */
  @Override
  public final void end() throws InterruptedException
  {
    if (state != State.IN_PROGRESS)
    {
      throw new IllegalStateException();
    }
    state = State.ENDED;
    endInner();
  }

  /**
   * Return the number of clusters added to the target.
   * 
   * @return the number of clusters
   */
  @Override
  public final int getClusterCount()
  {
    return clusterCount;
  }

  /**
   * Return whether ending the process has been signaled on the writer.
   * 
   * @return <code>true</code> if ending the process has been signaled,
   * <code>false</code> otherwise
   */
  @Override
  public final boolean hasEnded()
  {
    return state == State.ENDED;
  }

  /**
   * Add an unmapped cluster with some reference sequence.
   *
   * @param ref the reference sequence
   * @throws InterruptedException
   */
  @Override
  public final void putEmpty(Sequence ref) throws InterruptedException
  {
    if (state != State.IN_PROGRESS)
    {
      throw new IllegalStateException();
    }
    // The index is the count before the increment, so put and putEmpty share one zero-based
    // sequence 0, 1, 2 in call order. The count advances even if the hook throws.
    putEmptyInner(ref, clusterCount++, expectedClusterCount);
  }

  /**
   * Add an actual cluster.
   *
   * @param cl the cluster
   * @throws InterruptedException
   */
  @Override
  public final void put(AssemblySequenceCluster cl) throws InterruptedException
  {
    if (state != State.IN_PROGRESS)
    {
      throw new IllegalStateException();
    }

    putInner(cl, clusterCount++, expectedClusterCount);
  }

  /**
   * index is this cluster's zero-based position among all put and putEmpty calls.
   * expectedClusterCount is the value given to start and is never checked against the real count.
   */
  protected abstract void putInner(AssemblySequenceCluster cl, int index, int expectedClusterCount) throws InterruptedException;

  protected abstract void putEmptyInner(Sequence ref, int index, int expectedClusterCount) throws InterruptedException;

  /**
   * Hook called when the target is started.
   *
   * @param expectedClusterCount how many clusters to expect
   */
  protected void startInner(int expectedClusterCount) throws InterruptedException
  {
    // nothing
  }

  protected void endInner() throws InterruptedException
  {
    // nothing
  }

  private State state = State.NOT_STARTED;
  private int clusterCount = 0;
  private int expectedClusterCount;

  /**
   * The lifecycle order: start moves NOT_STARTED to IN_PROGRESS, end moves IN_PROGRESS to ENDED.
   */
  private static enum State { NOT_STARTED, IN_PROGRESS, ENDED }
}
