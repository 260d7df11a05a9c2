/*
 * Turns each checked-out basic sequence into a Sequence through the owning list, passing the
 * sequence's position alongside it.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.Iterator;

class SequenceIterator2 implements Iterator<Sequence> {

	private Iterator<BasicSequence> iterator;
	private int         index;
	final     SequenceAccessor      accessor;

	SequenceIterator2(final SequenceAccessor accessor) {
		this.accessor = accessor;
		this.iterator = this.accessor.sequences.iterator();
		this.index = 0;
	}

	public boolean hasNext() {
		return this.iterator.hasNext();
	}

	public Sequence next() {
		// Post-increment gives the first sequence index 0, the second index 1, and so on.
		return this.accessor.list.asSequence(this.iterator.next(), this.index++);
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
