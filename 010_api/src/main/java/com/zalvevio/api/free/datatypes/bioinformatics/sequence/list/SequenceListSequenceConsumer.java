package com.zalvevio.api.free.datatypes.bioinformatics.sequence.list;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

/**
 * A SequenceList-based consumer of Sequence's.
 * A SequenceListSequenceConsumer is, in particular, such which can cope with being given only one
 * Sequence.
 */
public interface SequenceListSequenceConsumer extends SequenceConsumer, Cleanupable {
	SequenceList getSequenceList();
	boolean isSingleton();

	/**
	 * Returns the only Sequence of the SequenceList when isSingleton returns true.
	 * @return the only Sequence of the SequenceList when isSingleton returns true,
	 * null otherwise
	 */
	Sequence getSingletonSequence();
}
