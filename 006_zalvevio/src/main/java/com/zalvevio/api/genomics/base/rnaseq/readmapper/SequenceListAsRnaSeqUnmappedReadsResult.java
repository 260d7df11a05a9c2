/*
 * Adapts a sequence list into unmapped-read results. getUnmapped picks a paired or a single
 * iterator from the list's type, and each call makes a fresh pass over all sequences. Every
 * returned sequence passes through the shared factory's createBasicSequence. Paired lists are read
 * as consecutive mates, first then second.
 */
package com.zalvevio.api.genomics.base.rnaseq.readmapper;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.genomics.base.rnaseq.unmapped.RnaSeqUnmapped;

import java.util.Iterator;

public class SequenceListAsRnaSeqUnmappedReadsResult implements RnaSeqUnmappedReadsResult {

	private static final SequenceFactory SEQUENCE_FACTORY = FactoryManager.getInstance().getSequenceFactory();

	private final SequenceList sequenceList;

	/**
	 * The list is kept by reference, and nothing is read from it until getUnmapped is called.
	 */
	public SequenceListAsRnaSeqUnmappedReadsResult(SequenceList sequenceList) {
		this.sequenceList = sequenceList;
	}

	private static BasicSequence copy(BasicSequence bs) {
		return SEQUENCE_FACTORY.createBasicSequence(bs);
	}

	@Override
	public Iterator<? extends RnaSeqUnmapped> getUnmapped() {
		if (PairedSequenceListTools.isPairedSequenceList(sequenceList)) {
			return new PairedIterator();
		} else {
			return new SingleIterator();
		}
	}

	private class SingleIterator implements Iterator<RnaSeqUnmapped> {

		/**
		 * This field initializer opens the iterator when the inner object is created, so each
		 * getUnmapped call starts from the beginning.
		 */
		private final Iterator<BasicSequence> bsIterator = sequenceList.getBasicSequenceAccessor().getBasicSequenceIterator(SequenceType.ALL);

		@Override
		public boolean hasNext() {
			return bsIterator.hasNext();
		}

		@Override
		public RnaSeqUnmapped next() {
			BasicSequence bs = bsIterator.next();
			return new SingleRnaSeqUnmapped(copy(bs));
		}
	}

	private class PairedIterator implements Iterator<RnaSeqUnmapped> {

		private final Iterator<BasicSequence> bsIterator = sequenceList.getBasicSequenceAccessor().getBasicSequenceIterator(SequenceType.ALL);

		@Override
		public boolean hasNext() {
			return bsIterator.hasNext();
		}

		@Override
		public RnaSeqUnmapped next() {
			BasicSequence first = bsIterator.next();
			// An odd count leaves a last sequence without a mate, which is returned as a single
			// unmapped read instead of failing; for example, five sequences give two pairs and one
			// single.
			if (bsIterator.hasNext()) {
				BasicSequence second = bsIterator.next();
				return new PairedRnaSeqUnmapped(copy(first), copy(second));
			} else {
				return new SingleRnaSeqUnmapped(copy(first));
			}
		}
	}

	/**
	 * Holds both sequences of a pair: getSequence returns the first in list order and
	 * getSequenceMate the second.
	 */
	private static class PairedRnaSeqUnmapped implements RnaSeqUnmapped {
		private final BasicSequence first;
		private final BasicSequence second;

		public PairedRnaSeqUnmapped(BasicSequence first, BasicSequence second) {
			this.first = first;
			this.second = second;
		}

		@Override
		public BasicSequence getSequence() {
			return first;
		}

		@Override
		public BasicSequence getSequenceMate() {
			return second;
		}

		@Override
		public boolean isPaired() {
			return true;
		}
	}

	private static class SingleRnaSeqUnmapped implements RnaSeqUnmapped {
		private final BasicSequence sequence;

		public SingleRnaSeqUnmapped(BasicSequence sequence) {
			this.sequence = sequence;
		}

		@Override
		public BasicSequence getSequence() {
			return sequence;
		}

		@Override
		public boolean isPaired() {
			return false;
		}

		/**
		 * Single reads have no mate, so callers must check isPaired or handle null.
		 */
		@Override
		public BasicSequence getSequenceMate() {
			return null;
		}
	}
}
