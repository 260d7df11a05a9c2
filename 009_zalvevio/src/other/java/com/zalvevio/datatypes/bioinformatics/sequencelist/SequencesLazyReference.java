package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;

import java.util.Collections;
import java.util.List;

/**
 * Lazy reference holding the sequences.
 */
final class SequencesLazyReference extends LazyReference<ClcObjectIoList<BasicSequence>> {
	private static final long serialVersionUID = 1l;
	private final int blockSize;
	private final AbstractSequenceList owningList;
	List<Sequence> sequences;

	/**
	 * Creates a new reference for an empty list with the given block size. The object will be created empty.
	 * 
	 * @param sequenceList The sequence list
	 * @param name The name
	 * @param blockSize The block size to use for the list
	 */
	SequencesLazyReference(AbstractSequenceList sequenceList, int blockSize, String name) {
		super(sequenceList, name);
		this.owningList = sequenceList;
		this.sequences = Collections.emptyList();
		this.blockSize = blockSize;
	}
	
	/**
	 * Creates a new reference for a list with the given id.
	 * 
	 * @param sequenceList The sequence list
	 * @param name The name
	 * @param id The id of the list
	 */
	SequencesLazyReference(AbstractSequenceList sequenceList, String name, int id) {
		super(sequenceList, name);
		this.owningList = sequenceList;
		this.setId(id);
		this.sequences = Collections.emptyList();
		this.blockSize = 10000;
	}

	/**
	 * Creates a new reference for a list holding the given sequences.
	 * 
	 * @param sequenceList The sequence list
	 * @param name The name
	 * @param sequences The sequences to create the list with
	 */
	SequencesLazyReference(AbstractSequenceList sequenceList, String name, List<Sequence> sequences) {
		super(sequenceList, name);
		this.owningList = sequenceList;
		this.sequences = Collections.unmodifiableList(sequences);
		this.blockSize = 100;
	}

	// JavaDoc inherited
	public synchronized ClcObjectIoList<BasicSequence> checkOut() throws PersistenceExceptionUnchecked {
		ClcObjectIoList<BasicSequence> ret = super.checkOut();
		ret.setTransientContext(owningList, null);
		ret.setBlockChangeListener(owningList.statistics);
		return ret;
	}

	@Override
	public synchronized void setContextOn(ClcObjectIoList<BasicSequence> o) throws PersistenceExceptionUnchecked {
		o.setTransientContext(owningList, null);
		o.setBlockChangeListener(owningList.statistics);
	}

	@Override
	protected ClcObjectIoList<BasicSequence> createObject() {
		ClcObjectIoList<BasicSequence> l = new ClcObjectIoList<BasicSequence>(owningList, null, blockSize);
		boolean flag = SequenceListFactoryImpl.disabled;
		try {
			if (flag) {
				return l;
			}
			l.setLazyReferenceParent(this);
			if (!sequences.isEmpty()) {
				l.setBlockChangeListener(owningList.statistics);
				l.addAll(sequences);
				sequences = Collections.emptyList();
			}
		}
		catch (PersistenceExceptionUnchecked e) {
			throw e;
		}
		return l;
	}
}
