/*
 * Accessor over no sequences that still hands back the accessible it was built with, so callers
 * see an owner but nothing to iterate.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.util.IteratorTools;

import java.util.Iterator;

public final class EmptyBasicSequenceAccessor extends AbstractBasicSequenceAccessor {

	private final BasicSequenceAccessible bsa;

	public EmptyBasicSequenceAccessor(BasicSequenceAccessible bsa) {
		this.bsa = bsa;
	}

	@Override
	public BasicSequenceAccessible getBasicSequenceAccessible() {
		return bsa;
	}

	@Override
	public long getBasicSequenceCount(SequenceType type) {
		// Zero for every type, which matches the empty iterator below.
		return 0;
	}

	@Override
	public Iterator<Sequence> getSequenceIterator(SequenceType type) {
		return IteratorTools.getEmptyIterator();
	}
}
