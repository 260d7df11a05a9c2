/*
 * Builds a de novo assembly result. The contig sequence becomes the main sequence, and the builder
 * produces the mapping cluster. Conflicts are marked for resolution by unambiguous voting, and the
 * contig is optionally updated from the reads. The result then gets the history entry before it
 * goes to the target.
 */
package com.zalvevio.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ContigReadMappingParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConflictTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.algo.assembly.io.DefaultAssemblySequenceClusterTarget;

public class DeNovoAssemblyStrategy implements AssemblyResultStrategy {
	/**
	 * Read from the algorithm parameters once; only updateContigs is used here.
	 */
	private final ContigReadMappingParameters mappingParameters;

	public DeNovoAssemblyStrategy(AlgoParameters param) {
		this.mappingParameters = new ContigReadMappingParameters(param);
	}

	@Override
	public boolean isDeNovo() {
		return true;
	}

	@Override
	public void buildResult(DefaultAssemblySequenceClusterTarget target, Sequence refSeq, SequenceClusterBuilder builder, HistoryEntry entry, Activity activity) throws InterruptedException {
		// Must be set before createDeNovoAssemblyResult, which builds the cluster around this main
		// sequence.
		builder.setMainSequence(refSeq);
		AssemblySequenceCluster totalRes = builder.createDeNovoAssemblyResult(refSeq.getName() + "_mapping", activity.getChildActivity(0.8D));
		// The annotation, contig update and history entry are all made inside one no-undo block.
		totalRes.startNoUndoBlock();

		SequenceClusterConflictTools.setConflictResolutionModeAnnotation(totalRes, ConflictResolutionMode.VOTE_UNAMBIGUOUS);
		// When updateContigs is false, the 0.2 share is never reported on its own; progress jumps
		// straight to 1.0 at the end.
		if ((Boolean) this.mappingParameters.updateContigs.get()) {
			SequenceClusterConflictTools.updateMainSequence(totalRes, ConflictResolutionMode.VOTE_UNAMBIGUOUS, activity.getChildActivity(0.2D));
		}

		// A clone is added so each result carries its own history entry.
		totalRes.addHistory(entry.clone());
		totalRes.endNoUndoBlock();
		totalRes.getGlobalAlignment();
		target.put(totalRes);

		activity.setProgress(1.0D);
	}
}
