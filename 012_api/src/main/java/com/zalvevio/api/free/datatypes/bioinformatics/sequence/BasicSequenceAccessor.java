package com.zalvevio.api.free.datatypes.bioinformatics.sequence;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Interface to access BasicSequences.
 *
 */
public interface BasicSequenceAccessor {

	/**
	 * @return the invariant BasicSequenceAccessible of this accessor, the accessoree
	 */
	public BasicSequenceAccessible getBasicSequenceAccessible();

	/**
	 * Get the number of basic sequences of the given type.
	 *
	 * @return the number of basic sequences or 0 if unknown
	 */
	public long getBasicSequenceCount(SequenceType type);

	/**
	 * Get an iterator over all the basic sequences of the given type.
	 *
	 * @return an iterator
	 */
	public Iterator<BasicSequence> getBasicSequenceIterator(SequenceType type);

	/**
	 * Get an iterator over all the sequences of a given type.
	 * In this method you might get a BasicSequence instead of sequence
	 * if the underlying sequences is a BasicSequence.
	 *
	 * @param type the type of sequences to be returned.
     */
	public Iterator<Sequence> getSequenceIterator(SequenceType type);

	// grouped basic sequences
	/**
	 * Should getGroupedBasicSequenceCount return an exact count.
	 *
	 * @return true if count is not too expensive and otherwise false
	 */
	public boolean knowsGroupedBasicSequenceCounts();

	/**
	 * Get the number of sequencesOrReads of each type, and group size.
	 * This method should do its best to return the correct count.
	 */
	public long getGroupedBasicSequenceCount(SequenceType type, int groups);

	/**
	 * Get an iterator over all the grouped basic sequencesOrReads in the accessible.
	 *
	 * @return an iterator
	 */
	public Iterator<BasicSequenceGroup> getGroupedBasicSequenceIterator(SequenceType type);

    /**
	 * A group of basic sequences
	 */
	public static final class BasicSequenceGroup {

		/**
		 * the number of sequences in the array that should be used
		 */
		public int sequenceCount;

		/**
		 * the group of basic sequences
		 */
		public final BasicSequence[] elements;

		/**
		 * the read group to which the elements belong or null if unknown
		 */
		public ReadGroup readGroup;

		/**
		 * Create a group of basic sequences of given group size.
		 * @param groups
		 *            Size of the group.
		 */
		public BasicSequenceGroup(int groups) {
			super();
			// The array length is the group size. Only the first sequenceCount entries are meant
			// to be used, and later slots may keep earlier references.
			elements = new BasicSequence[groups];
		}

		@Override
		public String toString() {
			// Prints every slot, including any past sequenceCount.
			return "BasicSequenceGroup[" + sequenceCount + ", " + Arrays.toString(elements) + ", " + readGroup + "]";
		}

	}
}
