/*
 * Wraps a sequence list for read access: the constructor checks out the list's sequences once, and
 * every count and iterator works over that checked-out list. Grouped access is paired when
 * PairedSequenceListTools.isValidPairedSequenceList accepts the list and single otherwise. The
 * group iterators fill the PAIR or SINGLETON group kept on this accessor rather than creating new
 * group objects.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.AbstractBasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

import java.util.Iterator;

class SequenceAccessor extends AbstractBasicSequenceAccessor {
	final IoList<BasicSequence> sequences;
	final AbstractSequenceList  list;

	SequenceAccessor(final AbstractSequenceList sequenceList) {
		this.list = sequenceList;
		this.sequences = this.list.checkOutList();
	}

	public BasicSequenceAccessible getBasicSequenceAccessible() {
		return this.list;
	}

	public long getBasicSequenceCount(final SequenceType sequenceType) {
		// ignore sequenceType
		return this.sequences.size();
	}

	public Iterator<BasicSequence> getBasicSequenceIterator(final SequenceType sequenceType) {
		// ignore sequenceType
		return this.sequences.iterator();
	}

	/**
	 * Like the other methods here, this ignores sequenceType; the list builds each Sequence from
	 * its basic sequence and its position.
	 */
	public Iterator<Sequence> getSequenceIterator(final SequenceType sequenceType) {

		return new SequenceIterator2(this);
	}

	/**
	 * For a paired list, 10 sequences with a group size of 2 give 5 groups, and any other group
	 * size gives 0.
	 */
	public long getGroupedBasicSequenceCount(final SequenceType sequenceType, final int sequencesInGroupCount) {
		if (isPairedList()) {
			return sequencesInGroupCount == 2
				   ?  this.sequences.size() / 2
				   : 0;
		} else {
			return super.getGroupedBasicSequenceCount(sequenceType, sequencesInGroupCount);
		}
	}

	public Iterator<BasicSequenceGroup> getGroupedBasicSequenceIterator(final SequenceType sequenceType) {
		return isPairedList()
			   ? new PairedGroupIterator(this)
			   : new SingleGroupIterator(this);
	}

	private boolean isPairedList() {
		return PairedSequenceListTools.isValidPairedSequenceList(this.list);
	}
}
