/*
 * Keeps per-block summaries of a block-based sequence list: shortest and longest sequence length,
 * annotation keys and feature types. Only when read are they merged into list-wide values. Block
 * callbacks for change, bulk change, discard and id change update the four per-block maps and set
 * updateNeeded. Each getter then calls updateGlobals, which recomputes the globals only while that
 * flag is set. Getters hand out read-only views of the internal global sets, and serialization
 * picks one of two value-object shapes according to version.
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

/**
 * This class handles the various stored statistics of {@link SequenceList}s.
 * Default implementation.
 *
 */
final class DefaultSequenceListStatistics implements SequenceListStatistics, BlockChangeListener<BasicSequence>, Replaceable {
    
    /** Version number */
    private int version = 2;

    /** Minimum length stored for each block of the list */
    private Map<String, Integer> blockMinSequenceLengths = new HashMap<String, Integer>();

    /** Maximum length stored for each block of the list */
    private Map<String, Integer> blockMaxSequenceLengths = new HashMap<String, Integer>();

    /** Annotation keys stored for each block of the list */
    private Map<String, Set<Object>> blockAnnotationKeys = new HashMap<String, Set<Object>>();

    /** Feature types stored for each block of the list */
    private Map<String, Set<String>> blockFeatureTypes = new HashMap<String, Set<String>>();

    /** Current global minimum */
    private int globalMinSequenceLength = Integer.MAX_VALUE;

    /** Current global maximum */
    private int globalMaxSequenceLength = 0;

    /** Current global annotation keys. Used the internal set for add/remove ops */
    private final Set<Object> globalAnnotationKeys = new HashSet<Object>();

    /** Current public annotation keys (read only view) */
    private final Set<Object> publicAnnotationKeys = Collections.unmodifiableSet(globalAnnotationKeys);

    /** Current global feature types. Use the internal set for add/remove ops */
    private final Set<String> globalFeatureTypes = new HashSet<String>();

    /** Current global feature types (read/only) */
    private final Set<String> publicGlobalFeatureTypes = Collections.unmodifiableSet(globalFeatureTypes);

    /** If any of the above are dirty */
    private boolean updateNeeded;

    /**
     * Starts with no blocks, version 2 and updateNeeded false, so the getters report
     * Integer.MAX_VALUE and 0 until a block event arrives.
     */
    public DefaultSequenceListStatistics() {
    }

    public int getVersion() {
        return version;
    }

    /**
     * The list passed in is ignored; all data arrives through the block callbacks.
     */
    @Override
    public void setBlockChangeSubject(AbstractLazyIoList<BasicSequence> ioList) {
    }

    /**
     * Removing the block's entries is enough, because the globals are rebuilt from the remaining
     * blocks on the next read.
     */
    public synchronized void blockDiscarded(String blockId) {
        this.blockMinSequenceLengths.remove(blockId);
        this.blockMaxSequenceLengths.remove(blockId);
        this.blockAnnotationKeys.remove(blockId);
        this.blockFeatureTypes.remove(blockId);
        updateNeeded = true;
    }

    /**
     * The summary is computed without holding the lock, and only the four map writes and the flag
     * are synchronized. An empty block stores min Integer.MAX_VALUE and max 0, so it leaves the
     * global minimum and maximum unchanged.
     */
    public void blockChanged(String blockId, List<BasicSequence> sequences) {
        // Calculate the required information
        int min = Integer.MAX_VALUE;
        int max = 0;
        HashSet<String> featureTypes = new HashSet<String>();
        HashSet<Object> annotationKeys = new HashSet<Object>();
        int count = sequences.size();
        for (int j = 0; j < count; j++) {
            // Example: lengths 120, 80 and 150 leave min 80 and max 150.
            BasicSequence sequence = sequences.get(j);
            // Get feature types
            sequence.collectFeatureTypes(featureTypes);
            // Get annotation keys
            sequence.collectAnnotationKeys(annotationKeys);
            // Get min and max length
            int length = sequence.getLength();
            if (max < length) {
                max = length;
            }
            if (length < min) {
                min = length;
            }
        }
        // Store result
        synchronized (this) {
            blockMinSequenceLengths.put(blockId, min);
            blockMaxSequenceLengths.put(blockId, max);
            blockAnnotationKeys.put(blockId, annotationKeys);
            blockFeatureTypes.put(blockId, featureTypes);
            updateNeeded = true;
        }
    }

    /**
     * All maps are cleared first, so blocks missing from the iterator keep no stale entries. The
     * nested blockChanged calls re-enter the monitor this method already holds, which Java
     * monitors allow.
     */
    public synchronized void blocksChanged(Iterator<Pair<String, List<BasicSequence>>> blockIterator) {
        // Clear all
        blockMinSequenceLengths.clear();
        blockMaxSequenceLengths.clear();
        blockAnnotationKeys.clear();
        blockFeatureTypes.clear();
        // Add stats for blocks
        while (blockIterator.hasNext()) {
            Pair<String, List<BasicSequence>> pair = blockIterator.next();
            // left() is used as the block id and right() as that block's sequences.
            blockChanged(pair.left(), pair.right());
        }
        // Set version
        this.version = 2;
        // Mark for update
        updateNeeded = true;
    }

    /**
     * Each of the four maps is rekeyed through CollectionTools.changeKey, so the block's
     * statistics follow it to its new id.
     */
    public synchronized void blockReceivedNewID(String oldBlockID, String newBlockID) {
        CollectionTools.changeKey(blockFeatureTypes, oldBlockID, newBlockID);
        CollectionTools.changeKey(blockAnnotationKeys, oldBlockID, newBlockID);
        CollectionTools.changeKey(blockMinSequenceLengths, oldBlockID, newBlockID);
        CollectionTools.changeKey(blockMaxSequenceLengths, oldBlockID, newBlockID);
        updateNeeded = true;
    }

    /**
     * Only the synchronized getters call this, so the recompute and the flag reset happen under
     * one lock. The global sets are cleared and refilled in place, so views handed out earlier
     * show the new contents.
     */
    private void updateGlobals() {
        // Cached values?
        if (!updateNeeded) {
            return;
        }
        // Calculate minimum sequence length
        globalMinSequenceLength = Integer.MAX_VALUE;
        for (Integer s : blockMinSequenceLengths.values()) {
            // Example: block minima 50 and 30 give 30. With no blocks the result stays
            // Integer.MAX_VALUE, and the maximum below stays 0.
            globalMinSequenceLength = Math.min(globalMinSequenceLength, s.intValue());
        }
        // Calculate maximum sequence length
        globalMaxSequenceLength = 0;
        for (Integer s : blockMaxSequenceLengths.values()) {
            globalMaxSequenceLength = Math.max(globalMaxSequenceLength, s.intValue());
        }
        // Calculate the union of all annotation keys
        globalAnnotationKeys.clear();
        for (Set<Object> s : blockAnnotationKeys.values()) {
            // Union over blocks: keys {a, b} and {b, c} give {a, b, c}.
            globalAnnotationKeys.addAll(s);
        }
        // Calculate the union of feature types
        globalFeatureTypes.clear();
        for (Set<String> s : blockFeatureTypes.values()) {
            globalFeatureTypes.addAll(s);
        }
        // Block updated
        updateNeeded = false;
    }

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

    @Override
    public synchronized Set<String> getFeatureTypes() {
        updateGlobals();
        // The same unmodifiable view is returned every time, and its contents change when
        // updateGlobals refills the underlying set.
        return publicGlobalFeatureTypes;
    }

    @Override
    public synchronized Set<Object> getAnnotationKeys() {
        updateGlobals();
        return publicAnnotationKeys;
    }

    @Override
    public void restoreState(Object valueObject) throws ObjectStreamException {
        if (valueObject instanceof DefaultSequenceListStatisticsValue2) {
            DefaultSequenceListStatisticsValue2 value = (DefaultSequenceListStatisticsValue2) valueObject;
            this.blockMinSequenceLengths = value.blockMinSequenceLengths;
            this.blockMaxSequenceLengths = value.blockMaxSequenceLengths;
            this.blockFeatureTypes = value.blockFeatureTypes;
            this.blockAnnotationKeys = value.blockAnnotationKeys;
            // Value2 stores version minus one, so a stored 1 comes back as 2, which undoes the
            // subtraction in writeReplace.
            this.version = value.version + 1;
        } else {
            // The older form holds only maximum lengths and feature types. The minimum-length and
            // annotation-key maps keep whatever this instance already holds, and version 0 records
            // which form was read.
            DefaultSequenceListStatisticsValue value = (DefaultSequenceListStatisticsValue)valueObject;
            this.blockMaxSequenceLengths = value.blockMaxSequenceLengths;
            this.blockFeatureTypes = value.blockFeatureTypes;
            this.version = 0;
        }
        // The globals are never stored, so they are rebuilt on the first read after a restore.
        this.updateNeeded = true;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Version 0 occurs only after reading the older form, and such state is written back in
        // that same two-map form; any higher version writes Value2.
        if (0 < version) {
            DefaultSequenceListStatisticsValue2 value = new DefaultSequenceListStatisticsValue2();
            value.blockMinSequenceLengths = this.blockMinSequenceLengths;
            value.blockMaxSequenceLengths = this.blockMaxSequenceLengths;
            value.blockFeatureTypes = this.blockFeatureTypes;
            value.blockAnnotationKeys = this.blockAnnotationKeys;
            // With the default version of 2, the value is written as 1.
            value.version = this.version -1;
            return value;
        } else {
            DefaultSequenceListStatisticsValue value = new DefaultSequenceListStatisticsValue();
            value.blockMaxSequenceLengths = this.blockMaxSequenceLengths;
            value.blockFeatureTypes = this.blockFeatureTypes;
            return value;
        }
    }
}
