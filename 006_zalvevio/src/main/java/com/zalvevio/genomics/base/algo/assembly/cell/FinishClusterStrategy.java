/*
 * Turns one filled cluster builder and its reference copy into a result put into the assembly
 * target. ClusterMatchConsumerIndex reads isDeNovo when it creates the target and calls finish
 * once per chromosome.
 */
package com.zalvevio.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.algo.assembly.io.DefaultAssemblySequenceClusterTarget;

public interface FinishClusterStrategy {

	boolean isDeNovo();
	void finish(DefaultAssemblySequenceClusterTarget target, Sequence ref, SequenceClusterBuilder builder, HistoryEntry historyEntry, Activity activity) throws InterruptedException;
	
}
