package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

/**
 * An action of the {@link ClusterConflictActionGroup}, working on the conflict of the table row
 * it was opened for.
 */
public interface ClusterConflictAction {

	/**
	 * Gives the action the conflict it works on.
	 *
	 * @param consensus the consensus sequence the conflict is on
	 * @param featureExists true if the feature is the conflict annotation of the sequence, false
	 *        if it is only suggested
	 * @param feature the conflict annotation, or the suggested one
	 */
	void setContext(Sequence consensus, boolean featureExists, Feature feature);
}
