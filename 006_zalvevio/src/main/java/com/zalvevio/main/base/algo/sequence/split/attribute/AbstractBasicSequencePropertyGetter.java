package com.zalvevio.main.base.algo.sequence.split.attribute;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.main.base.algo.sequence.common.SingleSequenceSource;

/**
 * Implements {@link SequencePropertyGetter} using a {@link BasicSequence}.
 *
 */
abstract class AbstractBasicSequencePropertyGetter implements SequencePropertyGetter {

	@Override
	public String getValue(final SingleSequenceSource sss) {
		// Every subclass result is trimmed, and blank text becomes null, which callers treat as
		// "no value for this sequence".
		return SequencePropertyGetter.trim(sss.getFromBasicSequence(bs -> getValue(bs)));
	}

	/**
	 * {@code getValue} override that uses the BasicSequence. There is no support for exceptions.
	 *
	 * @param bs
	 *            the getter is applied to this BasicSequence
	 * @return the sequence attribute value
	 */
	public abstract String getValue(BasicSequence bs);

	@Override
	public String toString() {
		// Returns the property name, so the getter prints as its column name.
		return getName();
	}

}
