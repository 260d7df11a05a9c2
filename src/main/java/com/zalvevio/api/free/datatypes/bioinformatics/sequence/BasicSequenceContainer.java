package com.zalvevio.api.free.datatypes.bioinformatics.sequence;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

/**
 * A ClcObject that contains basic sequences and may store them in a compact (lean) form.
 */
public interface BasicSequenceContainer extends ClcObject {

	/**
	 * The basic sequences contained.
	 */
	public List<BasicSequence> getBasicSequences();

	/**
	 * Whether the given sequence must always be kept as a full Sequence, never in lean form.
	 */
	public boolean alwaysSequence(BasicSequence bs);
}
