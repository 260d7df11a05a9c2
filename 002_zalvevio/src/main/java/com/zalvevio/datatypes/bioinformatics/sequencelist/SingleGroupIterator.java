/*
 * Iterates an accessor's checked-out sequences one by one, wrapping each with the list's read
 * group in a single-element group object that is shared with the accessor.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;

import java.util.Iterator;

class SingleGroupIterator implements Iterator<BasicSequenceAccessor.BasicSequenceGroup> {

	final Iterator<BasicSequence> iterator;
	final SequenceAccessor        accessor;

	SingleGroupIterator(final SequenceAccessor accessor) {
		this.accessor = accessor;
		this.iterator = this.accessor.sequences.iterator();
	}

	public boolean hasNext() {
		return iterator.hasNext();
	}

	public BasicSequenceAccessor.BasicSequenceGroup next() {
		// Overwrites the accessor's one SINGLETON group on every call, so a group returned by an
		// earlier call changes as well.
		this.accessor.SINGLETON.sequenceCount = 1;
		this.accessor.SINGLETON.elements[0] = this.iterator.next();
		this.accessor.SINGLETON.readGroup = this.accessor.list.readGroup;
		return this.accessor.SINGLETON;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
