/*
 * Single-constant enum supplying one shared ModificationCallback whose sequenceModified ignores
 * the sequence and modifications it receives.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public enum NullModificationCallback implements ModificationCallback {
	INSTANCE {
		@Override
		public void sequenceModified(Sequence sequence, 
				SequenceModification... modifications) {
		}
	}
}
