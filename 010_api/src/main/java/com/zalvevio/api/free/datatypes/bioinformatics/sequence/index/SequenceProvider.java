/*
 * Exposes a single Sequence to callers that need one.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.index;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public interface SequenceProvider {
	public Sequence getSequence();
}
