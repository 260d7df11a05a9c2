/*
 * Accessor exposing exactly one sequence, which also serves as its own accessible; the count and
 * the iterator ignore the requested type.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence;

import java.util.Collections;
import java.util.Iterator;

public class SingleBasicSequenceAccessor extends AbstractBasicSequenceAccessor {

	private final Sequence sequence;

	public SingleBasicSequenceAccessor(Sequence sequence) {
		this.sequence = sequence;
	}

	@Override
	public BasicSequenceAccessible getBasicSequenceAccessible() {
		return sequence;
	}

	@Override
	public long getBasicSequenceCount(SequenceType type) {
		// Fixed at one whatever the type, consistent with the single-element iterator below.
		return 1;
	}

	@Override
	public Iterator<Sequence> getSequenceIterator(SequenceType type) {
		return Collections.singletonList(sequence).iterator();
	}
}
