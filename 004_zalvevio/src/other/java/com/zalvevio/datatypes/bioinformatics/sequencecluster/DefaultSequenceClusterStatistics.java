/*
 * Keeps statistics for each block of a block-stored alignment list: the paired-end count and the
 * annotation keys and feature types of each block's sequences. Block change callbacks replace,
 * drop or rename one block's entries and set updateNeeded. The totals across all blocks are
 * rebuilt lazily by updateGlobals on the next getter call. Getters return read-only views over the
 * global sets, so callers see later rebuilds through the same objects. Serialization writes the
 * per-block maps in one of two value formats chosen by version, and restoreState marks the totals
 * stale.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterStatistics;
import com.zalvevio.api.free.datatypes.lazycontainer.AbstractLazyIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.BlockChangeListener;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.DefaultSequenceClusterStatisticsValue;
import com.zalvevio.data.bioinformatics.sequencecluster.DefaultSequenceClusterStatisticsValue2;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DefaultSequenceClusterStatistics implements SequenceClusterStatistics, BlockChangeListener<MutableScatteredLocalAlignment>, Replaceable {

    /**
     * 1 means all three per-block maps are tracked. 0 comes from restoring the older format, which
     * carries only feature types, and any later blockChanged call sets it back to 1.
     */
    private int version = 1;

    /**
     * Keyed by block name; the block callbacks keep the three maps' keys in step.
     */
    private Map<String, Integer> blockPairedEndCount = new HashMap<String, Integer>();
    private Map<String, Set<Object>> blockAnnotationKeys = new HashMap<String, Set<Object>>();
    private Map<String, Set<String>> blockFeatureTypes = new HashMap<String, Set<String>>();

    // Derived.
    private int globalPairedEndCount = 0;
    private final Set<Object> globalAnnotationKeys = new HashSet<Object>();
    /**
     * Unmodifiable view handed to callers; it shows each rebuild of globalAnnotationKeys rather
     * than a snapshot.
     */
    private final Set<Object> publicAnnotationKeys = Collections.<Object>unmodifiableSet(globalAnnotationKeys);
    private final Set<String> globalFeatureTypes = new HashSet<String>();
    private final Set<String> publicGlobalFeatureTypes = Collections.<String>unmodifiableSet(globalFeatureTypes);
    /**
     * Set by every change to the per-block maps and cleared only after updateGlobals rebuilds the
     * totals.
     */
    private boolean updateNeeded;

    @Override
    public int getVersion() {
        return version;
    }

    public void setBlockChangeSubject(AbstractLazyIoList<MutableScatteredLocalAlignment> list) {
        // Do nothing.
    }

    public synchronized void blockDiscarded(String blockName) {
        blockPairedEndCount.remove(blockName);
        blockAnnotationKeys.remove(blockName);
        blockFeatureTypes.remove(blockName);
        updateNeeded = true;
    }

    /**
     * Scans the block outside the lock, counting PairedEndLocalAlignment entries and collecting
     * each sequence's feature types and annotation keys into fresh sets, then publishes them under
     * the lock. For example, a block of three alignments with two paired-end ones stores 2 under
     * its name.
     */
    public void blockChanged(String blockName, List<MutableScatteredLocalAlignment> contents) {
        int pairedEndCount = 0;
        Set<String> featureTypes = new HashSet<String>();
        Set<Object> annotationKeys = new HashSet<Object>();

        final int size = contents.size();
        for (int i = 0; i < size; i++) {
            MutableScatteredLocalAlignment match = contents.get(i);
            if (match instanceof PairedEndLocalAlignment) {
                pairedEndCount++;
            }
            BasicSequence seq = match.getBasicSequence();

            seq.collectFeatureTypes(featureTypes);
            seq.collectAnnotationKeys(annotationKeys);
        }
        // Make it thread safe
        synchronized (this) {
            blockPairedEndCount.put(blockName, pairedEndCount);
            blockAnnotationKeys.put(blockName, annotationKeys);
            blockFeatureTypes.put(blockName, featureTypes);
            // Any block rescan upgrades a state restored from the older format, so the next
            // writeReplace writes the newer value.
            version = 1;
            updateNeeded = true;
        }
    }

    /**
     * Rebuilds from scratch: all blocks are cleared, then each block yielded by the iterator is
     * rescanned, so blocks it does not yield are gone afterwards. The synchronized section in
     * blockChanged reenters the lock this method already holds.
     */
    public synchronized void blocksChanged(Iterator<Pair<String, List<MutableScatteredLocalAlignment>>> iterator) {
        blockPairedEndCount.clear();
        blockAnnotationKeys.clear();
        blockFeatureTypes.clear();

        while (iterator.hasNext()) {
            Pair<String, List<MutableScatteredLocalAlignment>> next = iterator.next();
            blockChanged(next.left(), next.right());
        }
        updateNeeded = true;
    }

    public synchronized void blockReceivedNewID(String oldID, String newID) {
        // The same key change is applied to all three maps so they stay keyed alike.
        CollectionTools.changeKey(blockFeatureTypes, oldID, newID);
        CollectionTools.changeKey(blockAnnotationKeys, oldID, newID);
        CollectionTools.changeKey(blockPairedEndCount, oldID, newID);
        updateNeeded = true;
    }

    /**
     * Must run under the lock, and all its callers are synchronized getters. It sums paired-end
     * counts and unions the sets across blocks; for example, blocks with counts 2 and 5 and
     * feature types {CDS} and {CDS, gene} give 7 and {CDS, gene}.
     */
    private void updateGlobals() {
        if (!updateNeeded) {
            return;
        }
        this.globalPairedEndCount = 0;
        for (int x : blockPairedEndCount.values()) {
            globalPairedEndCount += x;
        }

        globalAnnotationKeys.clear();
        for (Set<Object> set : blockAnnotationKeys.values()) {
            globalAnnotationKeys.addAll(set);
        }

        globalFeatureTypes.clear();
        for (Set<String> set : blockFeatureTypes.values()) {
            globalFeatureTypes.addAll(set);
        }

        updateNeeded = false;
    }

    @Override
    public synchronized int getPairedEndCount() {
        updateGlobals();
        return globalPairedEndCount;
    }

    public synchronized Set<String> getFeatureTypes() {
        updateGlobals();
        return publicGlobalFeatureTypes;
    }

    @Override
    public synchronized Set<Object> getAnnotationKeys() {
        updateGlobals();
        return publicAnnotationKeys;
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        // The newer value carries all three maps and sets version 1. The older one restores only
        // feature types, leaves the other two maps untouched and sets version 0.
        if (state instanceof DefaultSequenceClusterStatisticsValue2) {
            DefaultSequenceClusterStatisticsValue2 value = (DefaultSequenceClusterStatisticsValue2) state;
            this.blockFeatureTypes = value.blockFeatureTypes;
            this.blockAnnotationKeys = value.blockAnnotationKeys;
            this.blockPairedEndCount = value.blockPairedEndCount;
            version = 1;
        } else {
            DefaultSequenceClusterStatisticsValue value = (DefaultSequenceClusterStatisticsValue) state;
            this.blockFeatureTypes = value.blockFeatureTypes;
            version = 0;
        }
        updateNeeded = true;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // The value holds references to the live maps rather than copies. Version 0 writes only
        // feature types, so a state restored from the older format is written back in that format
        // until a block is rescanned.
        if (version == 1) {
            DefaultSequenceClusterStatisticsValue2 value = new DefaultSequenceClusterStatisticsValue2();
            value.blockPairedEndCount = this.blockPairedEndCount;
            value.blockFeatureTypes = this.blockFeatureTypes;
            value.blockAnnotationKeys = this.blockAnnotationKeys;
            return value;
        } else {
            DefaultSequenceClusterStatisticsValue value = new DefaultSequenceClusterStatisticsValue();
            value.blockFeatureTypes = this.blockFeatureTypes;
            return value;
        }
    }
}
