package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListStatistics;
import com.zalvevio.api.free.datatypes.lazycontainer.AbstractLazyIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.BlockChangeListener;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.list.DefaultSequenceListStatisticsValue;
import com.zalvevio.data.bioinformatics.sequences.list.DefaultSequenceListStatisticsValue2;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link SequenceListStatistics}.
 */

final class DefaultSequenceListStatistics implements SequenceListStatistics, BlockChangeListener<BasicSequence>, Replaceable {

	/**
	 * Version 0 means old-format state, which is saved again in the old value form. Any positive
	 * version saves the newer form, which also keeps the minimum lengths and annotation keys.
	 */
	private int version = 2;

	public DefaultSequenceListStatistics() {
	}

	public int getVersion() {
		return this.version;
	}

	public void setBlockChangeSubject(final AbstractLazyIoList<BasicSequence> blockChangeSubject) {
	}

	/**
	 * Call when the sequence block with the specified block name has been discarded / changed.
	 *
	 * @param blockName The block name
	 */

	public synchronized void blockDiscarded(final String blockName) {
		// Dropping a block from all four maps keeps them keyed by the same block names; the global
		// values are then recomputed lazily.
		blockMinSequenceLengths.remove(blockName);
		blockMaxSequenceLengths.remove(blockName);
		blockAnnotationKeys.remove(blockName);
		blockFeatureTypes.remove(blockName);
		updateNeeded = true;
	}

	/**
	 * Scans the block without holding the lock and publishes the results under it. An empty block
	 * records Integer.MAX_VALUE as its minimum and 0 as its maximum.
	 */
	public void blockChanged(final String blockName, final List<BasicSequence> sequences) {
		int globalMinSequenceLength = Integer.MAX_VALUE;
		int globalMaxSequenceLength = 0;
		Set<String> featureTypes = new HashSet<String>();
		Set<Object> annotationKeys = new HashSet<Object>();
		for (int i = 0, size = sequences.size(); i < size; i++) {
			final BasicSequence sequence = sequences.get(i);
			sequence.collectFeatureTypes(featureTypes);
			sequence.collectAnnotationKeys(annotationKeys);
			int sequenceLength = sequence.getLength();
			if (globalMaxSequenceLength < sequenceLength) {
				globalMaxSequenceLength = sequenceLength;
			}

			if (sequenceLength < globalMinSequenceLength) {
				globalMinSequenceLength = sequenceLength;
			}
		}
		// All four maps are updated together under the lock, so readers never see a block in only
		// some of the maps.
		synchronized (this) {
			blockMinSequenceLengths.put(blockName, globalMinSequenceLength);
			blockMaxSequenceLengths.put(blockName, globalMaxSequenceLength);
			blockAnnotationKeys.put(blockName, annotationKeys);
			blockFeatureTypes.put(blockName, featureTypes);
			updateNeeded = true;
		}

	}

	/**
	 * Allows receiving a callback when the readStatistics for this ioList has changed. Uses for the callback are
	 * reading annotations keys, lengths in the list etc.
	 *
	 * @param iterator The blocks, as pairs of block id and block contents
	 */

	public synchronized void blocksChanged(final Iterator<Pair<String, List<BasicSequence>>> iterator) {

		//reset the statistics:
		blockMinSequenceLengths.clear();
		blockMaxSequenceLengths.clear();
		blockAnnotationKeys.clear();
		blockFeatureTypes.clear();

		//add that of the new blocks
		while (iterator.hasNext()) {
			final Pair<String, List<BasicSequence>> value = iterator.next();
			blockChanged(value.left(), value.right());
		}
		// A full rebuild leaves every map filled, so the state is saved in the newer form from
		// then on.
		this.version = 2;
		updateNeeded = true;
	}

	/**
	 * Notifies the listener that the block with the specified old id should now be referenced with the specified
	 * new id.
	 *
	 * @param oldBlockId The id of the block, such as supplied in the blockChanged callback method.
	 * @param newBlockId The new id the block should be associated with.
	 */

	public synchronized void blockReceivedNewID(final String oldBlockId, final String newBlockId) {
		// All four maps are re-keyed so they keep the same block names.
		CollectionTools.changeKey(blockFeatureTypes, oldBlockId, newBlockId);
		CollectionTools.changeKey(blockAnnotationKeys, oldBlockId, newBlockId);
		CollectionTools.changeKey(blockMinSequenceLengths, oldBlockId, newBlockId);
		CollectionTools.changeKey(blockMaxSequenceLengths, oldBlockId, newBlockId);
		updateNeeded = true;
	}

	/**
	 * Recomputes the global values only after a block change. With no blocks, the minimum stays
	 * Integer.MAX_VALUE and the maximum stays 0. Callers must hold the lock.
	 */
	private void updateGlobals() {
		if (!updateNeeded) return;

		//find the minimum sequence length:
		globalMinSequenceLength = Integer.MAX_VALUE;
		for (final Integer i : blockMinSequenceLengths.values()) {
			globalMinSequenceLength = Math.min(globalMinSequenceLength, i);
		}

		//find the maximum sequence length:
		globalMaxSequenceLength = 0;
		for (final Integer i : blockMaxSequenceLengths.values()) {
			globalMaxSequenceLength = Math.max(globalMaxSequenceLength, i);
		}

		//find all the global keys
		globalAnnotationKeys.clear();
		for (final Set<Object> coll : blockAnnotationKeys.values()) {
			globalAnnotationKeys.addAll(coll);
		}

		//find all the global feature types
		globalFeatureTypes.clear();
		for (final Set<String> coll : blockFeatureTypes.values()) {
			globalFeatureTypes.addAll(coll);
		}

		updateNeeded = false;
	}

	public synchronized int getMinSequenceLength() {
		updateGlobals();
		return globalMinSequenceLength;
	}

	public synchronized int getMaxSequenceLength() {
		updateGlobals();
		return globalMaxSequenceLength;
	}

	public synchronized Set<String> getFeatureTypes() {
		updateGlobals();
		// Returns a read-only view of a set that updateGlobals clears and refills in place, so the
		// caller sees later changes.
		return publicGlobalFeatureTypes;
	}

	public synchronized Set<Object> getAnnotationKeys() {
		updateGlobals();
		return publicAnnotationKeys;
	}

	///////////////////////

	private Map<String, Integer> blockMinSequenceLengths = new HashMap<String, Integer>();
	private Map<String, Integer> blockMaxSequenceLengths = new HashMap<String, Integer>();
	private Map<String, Set<Object>> blockAnnotationKeys = new HashMap<String, Set<Object>>();
	private Map<String, Set<String>> blockFeatureTypes = new HashMap<String, Set<String>>();

	private int globalMinSequenceLength = Integer.MAX_VALUE;
	private int globalMaxSequenceLength = 0;
	private final Set<Object> globalAnnotationKeys = new HashSet<Object>();
	private final Set<Object> publicAnnotationKeys = Collections.unmodifiableSet(globalAnnotationKeys);
	private final Set<String> globalFeatureTypes = new HashSet<String>();
	private final Set<String> publicGlobalFeatureTypes = Collections.unmodifiableSet(globalFeatureTypes);
	private boolean updateNeeded;


	///// State save/restore methods

	public void restoreState(Object newState) throws ObjectStreamException {

		if (newState instanceof DefaultSequenceListStatisticsValue2) {
			final DefaultSequenceListStatisticsValue2 casted = (DefaultSequenceListStatisticsValue2) newState;

			this.blockMinSequenceLengths = casted.blockMinSequenceLengths;
			this.blockMaxSequenceLengths = casted.blockMaxSequenceLengths;
			this.blockFeatureTypes = casted.blockFeatureTypes;
			this.blockAnnotationKeys = casted.blockAnnotationKeys;

			// The stored version is one less than the in-memory version (see writeReplace), so a
			// save and restore leaves the version unchanged: 2 is written as 1 and read back as 2.
			this.version = casted.version + 1;
		} else {
			final DefaultSequenceListStatisticsValue casted = (DefaultSequenceListStatisticsValue) newState;

			//Apply state:
			this.blockMaxSequenceLengths = (Map) casted.blockMaxSequenceLengths;
			this.blockFeatureTypes = (Map) casted.blockFeatureTypes;

			// Old-format state marks version 0, so writeReplace saves it again in the same old
			// form.
			this.version = 0;
		}
		// Forces the global values to be rebuilt from the restored maps on the next query.
		updateNeeded = true;
	}

	public Object writeReplace() throws ObjectStreamException {
		if (0 < this.version) {
			final DefaultSequenceListStatisticsValue2 value = new DefaultSequenceListStatisticsValue2();

			value.blockMinSequenceLengths = blockMinSequenceLengths;
			value.blockMaxSequenceLengths = blockMaxSequenceLengths;
			value.blockFeatureTypes = blockFeatureTypes;
			value.blockAnnotationKeys = blockAnnotationKeys;

			value.version = this.version - 1;

			return value;
		} else {
			final DefaultSequenceListStatisticsValue value = new DefaultSequenceListStatisticsValue();
			//Write state to value:
			value.blockMaxSequenceLengths = blockMaxSequenceLengths;
			value.blockFeatureTypes = blockFeatureTypes;
			return value;
		}
	}

}
