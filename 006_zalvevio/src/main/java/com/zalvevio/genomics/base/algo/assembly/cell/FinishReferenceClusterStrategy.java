/*
 * Finishes one reference-guided cluster. When the builder has no matches and the empty type is
 * anything other than CLUSTER, it releases the builder and records the reference as empty.
 * Otherwise it builds a reference assembly with the reference as the main sequence, adds a copy of
 * the history entry, and hands the result to the target. Either way, the activity is then marked
 * complete.
 */
package com.zalvevio.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.algo.assembly.io.DefaultAssemblySequenceClusterTarget;

public class FinishReferenceClusterStrategy implements FinishClusterStrategy {

  private final EmptyClusterType emptyType;

  public FinishReferenceClusterStrategy(EmptyClusterType emptyType) {
    this.emptyType = emptyType;
  }

  public static enum EmptyClusterType {
    SEQUENCE, CLUSTER
  }

  @Override
  public boolean isDeNovo() {
    return false;
  }

  @Override
  public void finish(final DefaultAssemblySequenceClusterTarget target, Sequence ref, SequenceClusterBuilder builder, final HistoryEntry historyEntry, final Activity activity) throws InterruptedException {
    // With SEQUENCE (or a null type), a zero or negative match count goes to putEmpty; with
    // CLUSTER, even zero matches produce a full cluster.
    if (builder.getMatchCount() <= 0 && emptyType != EmptyClusterType.CLUSTER) {
      builder.cleanup();
      target.putEmpty(ref);
        } else {
      builder.setMainSequence(ref);
      AssemblySequenceCluster asc = builder.createReferenceAssemblyResult(ref.getName() + " mapping", ConflictResolutionMode.VOTE_UNAMBIGUOUS, false, activity);
      asc.startNoUndoBlock();
      asc.addHistory(historyEntry.clone());
      asc.endNoUndoBlock();
      target.put(asc);
    }
    activity.setProgress(1);
  }
}
