/*
 * Adapts getters that need the full Sequence to the SingleSequenceSource interface, and names each
 * getter by its property name.
 */
package com.zalvevio.main.base.algo.sequence.split.attribute;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.main.base.algo.sequence.common.SingleSequenceSource;

/**
 * Implements {@link SequencePropertyGetter} using a {@link Sequence}.
 */
abstract class AbstractRichSequencePropertyGetter implements SequencePropertyGetter {

	@Override
	public String getValue(final SingleSequenceSource sss) {
		// Trimming turns blank or whitespace-only values into null, which callers treat as no
		// value.
		return SequencePropertyGetter.trim(sss.getFromSequence(sequence -> getValue(sequence)));
	}

	public abstract String getValue(Sequence sequence);

	@Override
	public String toString() {
		return getName();
	}

}
