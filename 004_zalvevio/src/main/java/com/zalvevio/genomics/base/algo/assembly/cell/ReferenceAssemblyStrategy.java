/*
 * Builds a reference assembly result for one reference sequence, or reports the reference as
 * empty. A mapping cluster named after the reference is built with unambiguous-vote conflict
 * resolution and given the history entry. This happens when reads matched, or when CLUSTER mode
 * asks for a cluster even without matches. In SEQUENCE mode with no matches, the builder is
 * cleaned up and only the reference is passed on.
 */
package com.zalvevio.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.algo.assembly.io.DefaultAssemblySequenceClusterTarget;

public class ReferenceAssemblyStrategy implements AssemblyResultStrategy {
   /**
    * Chooses whether a reference with no matches still yields a cluster (CLUSTER) or just the
    * reference sequence (SEQUENCE).
    */
   public static enum ResultMode {
      SEQUENCE,
      CLUSTER;
   }

   private final ReferenceAssemblyStrategy.ResultMode mode;

   public ReferenceAssemblyStrategy(ReferenceAssemblyStrategy.ResultMode mode) {
      this.mode = mode;
   }

   @Override
   public boolean isDeNovo() {
      return false;
   }

   @Override
   public void buildResult(DefaultAssemblySequenceClusterTarget target, Sequence refSeq, SequenceClusterBuilder builder, HistoryEntry entry, Activity activity) throws InterruptedException {
      if (builder.getMatchCount() > 0 || this.mode == ReferenceAssemblyStrategy.ResultMode.CLUSTER) {
         builder.setMainSequence(refSeq);
         AssemblySequenceCluster totalRes = builder.createReferenceAssemblyResult(refSeq.getName() + " mapping",
        		 ConflictResolutionMode.VOTE_UNAMBIGUOUS,
        		 false,
                 activity);
         totalRes.startNoUndoBlock();
         totalRes.addHistory(entry.clone());
         totalRes.endNoUndoBlock();
         target.put(totalRes);
      } else {
         // The unused builder is released before the empty reference is reported.
         builder.cleanup();
         target.putEmpty(refSeq);
      }

      activity.setProgress(1.0D);
   }
}
