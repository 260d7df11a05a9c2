/*
 * Finishes a builder as a de novo contig mapping. The reference becomes the builder's main
 * sequence, a de novo result named after it is created, and its conflict resolution annotation is
 * set to unambiguous voting. When the updateContigs parameter is on, the main sequence is also
 * rewritten by that vote. The cluster then gets a copy of the history entry and goes to the
 * target.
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

public class FinishContigClusterStrategy implements FinishClusterStrategy {

	private final ContigReadMappingParameters parameters;

	public FinishContigClusterStrategy(AlgoParameters parameters) {
		// The algorithm parameters are read into ContigReadMappingParameters once, and every
		// finish call uses that object.
		this.parameters = new ContigReadMappingParameters(parameters);
	}

	public boolean isDeNovo() {
		return true;
	}

	public void finish(DefaultAssemblySequenceClusterTarget target, Sequence ref, SequenceClusterBuilder builder, HistoryEntry historyEntry, Activity activity) throws InterruptedException {
		builder.setMainSequence(ref);
		// Creating the result takes 0.8 of the activity and the optional update 0.2; with updating
		// off, progress jumps from 0.8 to 1.0 at the end.
		AssemblySequenceCluster asc = builder.createDeNovoAssemblyResult(ref.getName() + "_mapping", activity.getChildActivity(0.8));
		asc.startNoUndoBlock();
		SequenceClusterConflictTools.setConflictResolutionModeAnnotation(asc, ConflictResolutionMode.VOTE_UNAMBIGUOUS);
		if (parameters.updateContigs.get())
			SequenceClusterConflictTools.updateMainSequence(asc, ConflictResolutionMode.VOTE_UNAMBIGUOUS, activity.getChildActivity(0.2));
		// A clone is added, so each cluster gets its own history entry.
		asc.addHistory(historyEntry.clone());
		asc.endNoUndoBlock();
		asc.getGlobalAlignment();
		target.put(asc);
		activity.setProgress(1.0);
	}

}
