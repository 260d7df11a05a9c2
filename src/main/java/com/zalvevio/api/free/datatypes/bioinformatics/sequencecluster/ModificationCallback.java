package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

/**
 * Told about the modifications made to the sequences of a cluster by an editing operation.
 */
public interface ModificationCallback {

	/**
	 * The sequence has been modified as described.
	 */
	public void sequenceModified(Sequence sequence, SequenceModification... modifications);
}
