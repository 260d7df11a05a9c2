/*
 * Contract for turning the matches collected in a SequenceClusterBuilder for one reference
 * sequence into an assembly result delivered to a DefaultAssemblySequenceClusterTarget, with
 * isDeNovo telling de novo strategies from reference-based ones.
 */
package com.zalvevio.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.algo.assembly.io.DefaultAssemblySequenceClusterTarget;

public interface AssemblyResultStrategy {
	boolean isDeNovo();

	void buildResult(DefaultAssemblySequenceClusterTarget target, Sequence refSeq, SequenceClusterBuilder builder, HistoryEntry entry, Activity activity) throws InterruptedException;
}
