/*
 * Caches statistics for each block of a lazily loaded sequence list: minimum and maximum sequence
 * length, annotation keys and feature types. Block change callbacks rewrite the per-block maps
 * under the instance lock and set updateNeeded. Getters call updateGlobals, which rebuilds the
 * list-wide values from all blocks once per change and then clears the flag. blockChanged may hand
 * the block scan to an executor set through setExecutorService, so its result can arrive after the
 * call returns. Persistence picks one of two value-object forms depending on version.
 */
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
import java.util.concurrent.ExecutorService;

/**
 * Keeps tracks of metainfo about a sequence list so it won't have to be recomputed every time.
 * To be informed about changes, use a BlockChangeListener.
 */
final class DefaultSequenceListStatistics implements SequenceListStatistics, BlockChangeListener<BasicSequence>, Replaceable {

	/**
	 * With this at 2, writeReplace stores version 1, and restoreState adds 1 back, giving 2 again.
	 */
	private static final int CURRENT_VERSION = 2;
	/**
	 * Version 0 means the state came from the older value form, and writeReplace then writes that
	 * older form again.
	 */
	private int version = CURRENT_VERSION;

	/**
	 * These four maps are keyed by block id and hold one entry per block that has been scanned;
	 * they are replaced wholesale by restoreState.
	 */
	private Map<String, Integer> blockMinSequenceLengths = new HashMap<String, Integer>();
	private Map<String, Integer> blockMaxSequenceLengths = new HashMap<String, Integer>();
	private Map<String, Set<Object>> blockAnnotationKeys = new HashMap<String, Set<Object>>();
	private Map<String, Set<String>> blockFeatureTypes = new HashMap<String, Set<String>>();

	/**
	 * MAX_VALUE and 0 are the results the getters report when no block has been recorded.
	 */
	private int globalMinSequenceLength = Integer.MAX_VALUE;
	private int globalMaxSequenceLength = 0;
	private final Set<Object> globalAnnotationKeys = new HashSet<Object>();
	/**
	 * A read-only view of the live set, so callers see later recomputations without being able to
	 * change the set.
	 */
	private final Set<Object> publicAnnotationKeys = Collections.unmodifiableSet(globalAnnotationKeys);
	private final Set<String> globalFeatureTypes = new HashSet<String>();
	private final Set<String> publicGlobalFeatureTypes = Collections.unmodifiableSet(globalFeatureTypes);

	/**
	 * Set by every mutation and cleared only at the end of updateGlobals.
	 */
	private boolean updateNeeded;

	/**
	 * Transient, so after restore the scans run on the calling thread until setExecutorService is
	 * called again.
	 */
	private transient ExecutorService executorService = null;

	public DefaultSequenceListStatistics() {
	}

	public int getVersion() {
		return version;
	}

	public void setBlockChangeSubject(AbstractLazyIoList<BasicSequence> subject) {
		// Do nothing
	}

	/**
	 * Only the map entries for the block are removed; the global values are fixed on the next
	 * getter call.
	 */
	public synchronized void blockDiscarded(String blockId) {
		blockMinSequenceLengths.remove(blockId);
		blockMaxSequenceLengths.remove(blockId);
		blockAnnotationKeys.remove(blockId);
		blockFeatureTypes.remove(blockId);
		updateNeeded = true;
	}

	public void blockChanged(final String blockId, final List<BasicSequence> newBlock) {
		if (executorService != null) {
			// The scan runs asynchronously, so a getter called right after this may still see the
			// block's previous statistics.
			executorService.submit(() -> internalBlockChanged(blockId, newBlock));
		} else {
			internalBlockChanged(blockId, newBlock);
		}
	}

	/**
	 * The block is scanned without holding the lock, and only the map writes are synchronized, so
	 * slow scans do not block readers. An empty block stores min MAX_VALUE and max 0, which then
	 * leave the global min and max unchanged.
	 */
	void internalBlockChanged(String blockId, List<BasicSequence> newBlock) {
		int newBlockMinSequenceLength = Integer.MAX_VALUE;
		int newBlockMaxSequenceLength = 0;
		Set<String> newBlockFeatureTypes = new HashSet<String>();
		Set<Object> newBlockAnnotationKeys = new HashSet<Object>();

		for (int i = 0, n = newBlock.size(); i < n; i++) {
			final BasicSequence bs = newBlock.get(i);
			bs.collectFeatureTypes(newBlockFeatureTypes);
			bs.collectAnnotationKeys(newBlockAnnotationKeys);

			final int length = bs.getLength();
			if (newBlockMaxSequenceLength < length) {
				newBlockMaxSequenceLength = length;
			}
			if (length < newBlockMinSequenceLength) {
				newBlockMinSequenceLength = length;
			}
		}

		// All four maps and the flag are updated in one locked step, so a getter never sees a
		// block's statistics half updated.
		synchronized (this) {
			blockMinSequenceLengths.put(blockId, newBlockMinSequenceLength);
			blockMaxSequenceLengths.put(blockId, newBlockMaxSequenceLength);
			blockAnnotationKeys.put(blockId, newBlockAnnotationKeys);
			blockFeatureTypes.put(blockId, newBlockFeatureTypes);
			updateNeeded = true;
		}

	}

	/**
	 * Clears all per-block data and then rescans every block the iterator yields.
	 */
	public synchronized void blocksChanged(Iterator<Pair<String, List<BasicSequence>>> blocks) {
		blockMinSequenceLengths.clear();
		blockMaxSequenceLengths.clear();
		blockAnnotationKeys.clear();
		blockFeatureTypes.clear();

		while (blocks.hasNext()) {
			Pair<String, List<BasicSequence>> block = blocks.next();
			blockChanged(block.left(), block.right());
		}
		// A full rescan brings the cached data up to the current format, so a later save uses the
		// newer value form.
		version = CURRENT_VERSION;
		updateNeeded = true;
	}

	/**
	 * Moves each map's entry from the old id to the new one through CollectionTools.changeKey, so
	 * statistics follow a block that was renamed.
	 */
	public synchronized void blockReceivedNewID(final String oldBlockId, final String newBlockId) {
		CollectionTools.changeKey(blockFeatureTypes, oldBlockId, newBlockId);
		CollectionTools.changeKey(blockAnnotationKeys, oldBlockId, newBlockId);
		CollectionTools.changeKey(blockMinSequenceLengths, oldBlockId, newBlockId);
		CollectionTools.changeKey(blockMaxSequenceLengths, oldBlockId, newBlockId);
		updateNeeded = true;
	}

	/**
	 * Callers hold the lock, because every getter is synchronized. The early return makes repeated
	 * reads cheap until the next change.
	 */
	private void updateGlobals() {
		if (!updateNeeded) {
			return;
		}
		// The minimum is recomputed from scratch. For example, block minimums of 5 and 3 give a
		// global minimum of 3, and with no blocks it stays MAX_VALUE.
		globalMinSequenceLength = Integer.MAX_VALUE;
		for (Integer i : blockMinSequenceLengths.values()) {
			globalMinSequenceLength = Math.min(globalMinSequenceLength, i);
		}
		globalMaxSequenceLength = 0;
		for (Integer i : blockMaxSequenceLengths.values()) {
			globalMaxSequenceLength = Math.max(globalMaxSequenceLength, i);
		}

		// The sets are cleared and refilled in place, so the unmodifiable views handed out earlier
		// stay valid.
		globalAnnotationKeys.clear();
		for (Set<Object> keys : blockAnnotationKeys.values()) {
			globalAnnotationKeys.addAll(keys);
		}

		globalFeatureTypes.clear();
		for (Set<String> types : blockFeatureTypes.values()) {
			globalFeatureTypes.addAll(types);
		}
		updateNeeded = false;
	}

	/**
	 * The length getters return ints computed by updateGlobals.
	 */
	@Override
	public synchronized int getMinSequenceLength() {
		updateGlobals();
		return globalMinSequenceLength;
	}

	@Override
	public synchronized int getMaxSequenceLength() {
		updateGlobals();
		return globalMaxSequenceLength;
	}

	/**
	 * The returned set is a live read-only view and may change after the next recompute.
	 */
	@Override
	public synchronized Set<String> getFeatureTypes() {
		updateGlobals();
		return publicGlobalFeatureTypes;
	}

	@Override
	public synchronized Set<Object> getAnnotationKeys() {
		updateGlobals();
		return publicAnnotationKeys;
	}

	/**
	 * Accepts either value form; anything other than DefaultSequenceListStatisticsValue2 is cast
	 * to the older form.
	 */
	public void restoreState(final Object obj) throws ObjectStreamException {
		if (obj instanceof DefaultSequenceListStatisticsValue2) {
			final DefaultSequenceListStatisticsValue2 statisticsValue2 = (DefaultSequenceListStatisticsValue2) obj;
			blockMinSequenceLengths = statisticsValue2.blockMinSequenceLengths;
			blockMaxSequenceLengths = statisticsValue2.blockMaxSequenceLengths;
			blockFeatureTypes = statisticsValue2.blockFeatureTypes;
			blockAnnotationKeys = statisticsValue2.blockAnnotationKeys;
			// Reverses the minus one applied in writeReplace, so a stored version of 1 is restored
			// as 2.
			version = statisticsValue2.version + 1;
		} else {
			// The older form carries only maximum lengths and feature types, so only those two
			// maps are replaced and version becomes 0.
			final DefaultSequenceListStatisticsValue statisticsValue1 = (DefaultSequenceListStatisticsValue) obj;
			blockMaxSequenceLengths = (Map) statisticsValue1.blockMaxSequenceLengths;
			blockFeatureTypes = (Map) statisticsValue1.blockFeatureTypes;
			version = 0;
		}
		updateNeeded = true;
	}

	/**
	 * Not synchronized; it hands over the live maps rather than copies.
	 */
	public Object writeReplace() throws ObjectStreamException {
		// For example, version 2 writes DefaultSequenceListStatisticsValue2 with version 1, while
		// version 0 writes the older form.
		if (0 < version) {
			final DefaultSequenceListStatisticsValue2 statisticsValue2 = new DefaultSequenceListStatisticsValue2();
			statisticsValue2.blockMinSequenceLengths = blockMinSequenceLengths;
			statisticsValue2.blockMaxSequenceLengths = blockMaxSequenceLengths;
			statisticsValue2.blockFeatureTypes = blockFeatureTypes;
			statisticsValue2.blockAnnotationKeys = blockAnnotationKeys;
			statisticsValue2.version = version - 1;
			return statisticsValue2;
		} else {
			final DefaultSequenceListStatisticsValue statisticsValue1 = new DefaultSequenceListStatisticsValue();
			statisticsValue1.blockMaxSequenceLengths = (Map) blockMaxSequenceLengths;
			statisticsValue1.blockFeatureTypes = (Map) blockFeatureTypes;
			return statisticsValue1;
		}
	}

	/**
	 * Until this is set, blockChanged scans blocks on the calling thread.
	 */
	void setExecutorService(final ExecutorService executorService) {
		this.executorService = executorService;
	}
}
