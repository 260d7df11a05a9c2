/*
 * Iterates an accessor's checked-out sequences two at a time, packing each consecutive pair with
 * the list's read group into one group object that is shared with the accessor.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;

import java.util.Iterator;

class PairedGroupIterator implements Iterator<BasicSequenceAccessor.BasicSequenceGroup> {

	final Iterator<BasicSequence> iterator;
	final SequenceAccessor        accessor;

	PairedGroupIterator(final SequenceAccessor accessor) {
		this.accessor = accessor;
		this.iterator = this.accessor.sequences.iterator();
	}

	public boolean hasNext() {
		return iterator.hasNext();
	}

	public BasicSequenceAccessor.BasicSequenceGroup next() {
		// Reuses the accessor's single PAIR object, so each call overwrites the group returned
		// before and callers must copy it to keep it. Two sequences must remain, although hasNext
		// checks for only one.
		this.accessor.PAIR.sequenceCount = 2;
		this.accessor.PAIR.elements[0] = this.iterator.next();
		this.accessor.PAIR.elements[1] = this.iterator.next();
		this.accessor.PAIR.readGroup = this.accessor.list.readGroup;
		return this.accessor.PAIR;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
