package com.zalvevio.datatypes.bioinformatics.alignment;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.util.iterator.MovableBooleanIterator;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.alignment.AlignedSequenceData;
import com.zalvevio.api.clc.datatypes.bioinformatics.alignment.PackedAlignedSequenceData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

/**
 * Representation of an aligned sequence. The aligned sequence uses an underlying
 * sequence, and a simple list of booleans that describes which residues are
 * inside the space that is filled by the aligned sequence and which residues are
 * outside.
 */
public class PackedAlignedSequence implements AlignedSequence {

	private Sequence sequence;
	private AlignedSequenceData data;


	public PackedAlignedSequence(Sequence sequence, boolean[] residues) {
		this.sequence = sequence;
		this.data = new PackedAlignedSequenceData(residues);
	}

	public PackedAlignedSequence(Sequence sequence, AlignedSequenceData data) {
		this.sequence = sequence;
		this.data = data;
	}

	/**
	 * Creates a deep copy of the specified aligned sequence.
	 * 
	 * @param sequence
	 *            the sequence to copy
	 * @throws PersistenceException
	 *             is thrown if it was not possible to create a copy of the
	 *             aligned sequence.
	 */
	public PackedAlignedSequence(PackedAlignedSequence sequence) throws PersistenceException {
		this.sequence = (Sequence) sequence.sequence.createObject();
		this.data = (AlignedSequenceData) sequence.data.clone();
	}

	public Sequence getSequence() {
		return sequence;
	}

	public AlignedSequenceData getData() {
		return data;
	}

	public MovableByteIterator getResidueIterator() {
		return new ResidueIterator();
	}
	public MovableByteIterator getSymbolIterator() {
		return new SymbolIterator();
	}

	public MovableBooleanIterator getIsResidueIterator() {
		return new IsResidueIterator();
	}



	/************************************ Helpers ************************************/

	/**
	 * Implements the common functionality for iterating over the sequence of
	 * positions corresponding to this aligned sequence.
	 */
	private abstract class AbstractSequencePositionIterator implements
			MovableIterator {
		protected MovableIntegerIterator seqPosIter;

		/**
		 * Initializes the {@code AbstractSequencePositionIterator}.
		 */
		public AbstractSequencePositionIterator() {
			// Positions come from the alignment data. A negative value marks a gap; any other
			// value is an index into the underlying sequence.
			this.seqPosIter = data.getSequencePositionIterator();
		}

	    /**
	     * Only the position iterator moves here; ResidueIterator and SymbolIterator re-seek their
	     * own sequence iterator on the next call through the sequencePos check.
	     */
	    public void moveTo(int position) {
	        seqPosIter.moveTo(position);
	    }

	    public boolean hasNext() {
			return seqPosIter.hasNext();
		}
		
		public int getPosition(){
			return seqPosIter.getPosition();
		}
	}

	/**
	 * Implements a byte iterator for traversing the residues of an aligned
	 * sequence.
	 */
	private class ResidueIterator extends AbstractSequencePositionIterator
	implements MovableByteIterator {

		private final MovableByteIterator sequenceResidueIterator;
		private int sequencePos;

		/**
		 * Initializes the {@code ResidueIterator}.
		 */
		ResidueIterator() {
			super();
			sequenceResidueIterator = sequence.getResidueIterator();
		}

		public byte next() {
			int pos = seqPosIter.next();
			// For a gap, -1 is returned and the sequence iterator is left where it is, so
			// sequencePos stays valid.
			if (pos < 0) {
				return -1;
			}

			// Seeks only when positions are not consecutive: for 4, 5, 6 only the first call
			// seeks.
			if (pos != sequencePos) {
				sequenceResidueIterator.moveTo(pos);
				sequencePos = pos;
			}

			// After next() the sequence iterator is one past pos; recording that lets the
			// following call skip the seek.
			sequencePos++;
			return sequenceResidueIterator.next();
		}
	}


	/**
	 * Implements a byte iterator for traversing the symbols of an aligned
	 * sequence.
	 */
	private class SymbolIterator extends AbstractSequencePositionIterator
	implements MovableByteIterator {


		private MovableByteIterator sequenceSymbolIterator;
		private int sequencePos;

		/**
		 * Initializes the {@code SymbolIterator}.
		 */
		SymbolIterator() {
			super();
			sequenceSymbolIterator = sequence.getSymbolIterator();
		}

		public byte next() {
			int pos = seqPosIter.next();
			if (pos < 0) {
				return -1;
			}

			// Same seek rule as in ResidueIterator: move only when positions are not consecutive.
			if (pos != sequencePos) {
				sequenceSymbolIterator.moveTo(pos);
				sequencePos = pos;
			}

			sequencePos++;
			return sequenceSymbolIterator.next();
		}
	}


	/**
	 * Implements a boolean iterator for traversing residue flags of an aligned
	 * sequence.
	 */
	private class IsResidueIterator extends AbstractSequencePositionIterator
	implements MovableBooleanIterator {

		/**
		 * Initializes the {@code IsResidueIterator}.
		 */
		private IsResidueIterator() {
			super();
		}

		public boolean next() {
			// True exactly where the position is not negative, that is, where the other iterators
			// return a residue rather than the gap value -1.
			return seqPosIter.next() >= 0;
		}

	}
	
	
}
