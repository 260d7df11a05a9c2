/*
 * Lazily loads and hands out the block-stored list of alignments that belongs to a
 * LazySequenceCluster. Each path that yields a list (checkOut, setContextOn and createObject) ties
 * it to the cluster and BLOCK_ACCESS_STRATEGY. checkOut and setContextOn also register the
 * cluster's statistics as the block change listener, so getStatistics must return a
 * DefaultSequenceClusterStatistics there or the cast fails. Alignments placed in eagerMatches are
 * added once, when createObject first builds the list.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.lazycontainer.BlockAccessStrategy;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;

import java.util.Collections;
import java.util.List;

final class MatchesLazyReference extends LazyReference<ClcObjectIoList<MutableScatteredLocalAlignment>> {

	private static final long serialVersionUID = 1L;
	/**
	 * Lets the block list reach the sequence held by each alignment entry through
	 * getSequenceDirect and setSequenceDirect. Every entry is cast to
	 * MutableScatteredLocalAlignment.
	 */
	static final BlockAccessStrategy BLOCK_ACCESS_STRATEGY = new BlockAccessStrategy() {

		@Override
		public ClcObject getClcObjectFromBlockEntry(ClcObjectContainer blockEntry) {
			return ((MutableScatteredLocalAlignment) blockEntry).getSequenceDirect();
		}

		@Override
		public void setClcObjectInBlockEntry(ClcObjectContainer blockEntry, ClcObject clcObject) {
			((MutableScatteredLocalAlignment) blockEntry).setSequenceDirect((Sequence) clcObject);
		}
	};
	/**
	 * Alignments to add when the list is first created. Both constructors set it to empty, and
	 * createObject empties it again after adding them.
	 */
	List<MutableScatteredLocalAlignment> eagerMatches;

	/** Delay load. */
	MatchesLazyReference(LazyReferenceUser parent, String fieldID) {
		super(parent, fieldID);
		eagerMatches = Collections.<MutableScatteredLocalAlignment>emptyList();
	}

	/** Eager load with already known IDs. */
	MatchesLazyReference(LazySequenceCluster parent, String fieldID, int matchCount) {
		super(parent, fieldID);
		setId(matchCount);
		eagerMatches = Collections.<MutableScatteredLocalAlignment>emptyList();
	}

	private static PersistenceExceptionUnchecked unwrapException(PersistenceExceptionUnchecked e) {
		return e;
	}

	@Override
	public synchronized ClcObjectIoList<MutableScatteredLocalAlignment> checkOut() throws PersistenceExceptionUnchecked {
		// Context and listener are set again on every checkout, whether the list was just loaded
		// or already held.
		ClcObjectIoList<MutableScatteredLocalAlignment> list = super.checkOut();
		LazySequenceCluster cluster = (LazySequenceCluster) getUser();
		list.setTransientContext(cluster, BLOCK_ACCESS_STRATEGY);
		list.setBlockChangeListener((DefaultSequenceClusterStatistics) cluster.getStatistics());
		return list;
	}

	@Override
	public synchronized void setContextOn(ClcObjectIoList<MutableScatteredLocalAlignment> object) throws PersistenceExceptionUnchecked {
		LazySequenceCluster cluster = (LazySequenceCluster) getUser();
		object.setTransientContext(cluster, BLOCK_ACCESS_STRATEGY);
		object.setBlockChangeListener((DefaultSequenceClusterStatistics) cluster.getStatistics());
		// Context and listener are set before check-in, so the list that is checked in is already
		// tied to the cluster and its statistics.
		super.checkIn(object);
	}

	@Override
	protected ClcObjectIoList<MutableScatteredLocalAlignment> createObject() {
		LazySequenceCluster cluster = (LazySequenceCluster) getUser();
		ClcObjectIoList<MutableScatteredLocalAlignment> newList = new ClcObjectIoList<MutableScatteredLocalAlignment>(cluster, BLOCK_ACCESS_STRATEGY, LazySequenceCluster.blockSize);
		try {
			newList.setLazyReferenceParent(this);
			// The listener is attached before addAll so the statistics see the blocks that the
			// added alignments fill. With no eager matches the list starts empty and no listener
			// is set here.
			if (!eagerMatches.isEmpty()) {
				newList.setBlockChangeListener((DefaultSequenceClusterStatistics) cluster.getStatistics());
				newList.addAll(eagerMatches);
				eagerMatches = Collections.<MutableScatteredLocalAlignment>emptyList();
			}
			return newList;
		} catch (PersistenceExceptionUnchecked e) {
			throw unwrapException(e);
		}
	}
}
