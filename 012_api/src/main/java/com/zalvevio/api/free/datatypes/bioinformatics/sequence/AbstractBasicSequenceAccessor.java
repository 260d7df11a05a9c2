package com.zalvevio.api.free.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;

import java.util.Iterator;

/**
 * Uses getSequenceIterator to generate iterators of basic sequences.
 *
 */
public abstract class AbstractBasicSequenceAccessor implements BasicSequenceAccessor {

	/**
	 * Get an iterator over all the basic sequences of the specified type.
	 *
	 * @return an iterator
	 */
	@Override
	public Iterator<BasicSequence> getBasicSequenceIterator(SequenceType type) {
		// Reuses getSequenceIterator, so each element comes back typed as BasicSequence.
		return IteratorTools.upcast(getSequenceIterator(type));
	}

	// grouped basic sequences
	/**
	 * Get an iterator over all the grouped basic sequences of the given type.
	 *
	 * @return an iterator
	 */
	@Override
	public Iterator<BasicSequenceGroup> getGroupedBasicSequenceIterator(SequenceType type) {
		return getMappedToArrayIterator(getBasicSequenceIterator(type));
	}

	/**
	 * Is the accessor liable to know the number of sequences of each type.
	 *
	 * @return true or false
	 */
	@Override
	public boolean knowsGroupedBasicSequenceCounts() {
		// Grouping here only ever makes groups of one, so the count for any group size follows
		// from the plain count.
		return true;
	}

	/**
	 * Get the number of sequences of each type, and group size.<br>
	 * Only groups of size 1 are counted.
	 *
	 * @return the basic sequence count for groups of size 1, otherwise 0
	 */
	@Override
	public long getGroupedBasicSequenceCount(SequenceType type, int groups) {
		// Each sequence forms its own group of one. For example, 100 sequences give 100 for groups
		// == 1 and 0 for any other size.
		if (groups == 1) {
			return getBasicSequenceCount(type);
		} else {
			return 0;

		}
	}

	/**
	 * These groups are reused for every element, and the mapper below uses only SINGLETON.
	 */
	protected final BasicSequenceGroup SINGLETON = new BasicSequenceGroup(1);
	protected final BasicSequenceGroup PAIR = new BasicSequenceGroup(2);

	/**
	 * Use some iterator adaptation to wrap the sequences up as arrays
	 */
	protected Iterator<BasicSequenceGroup> getMappedToArrayIterator(Iterator<? extends BasicSequence> it) {
		return IteratorTools.getMappedIterator(it, new Mapper<BasicSequence, BasicSequenceGroup>() {

			@Override
			public BasicSequenceGroup getMappingOf(BasicSequence bs) {
				// Every element overwrites the same SINGLETON. A caller must copy the group before
				// advancing, and two iterators from one accessor write into the same object.
				SINGLETON.sequenceCount = 1;
				SINGLETON.elements[0] = bs;
				// Each mapped group reports no read group.
				SINGLETON.readGroup = null;
				return SINGLETON;
			}
		});
	}
}
