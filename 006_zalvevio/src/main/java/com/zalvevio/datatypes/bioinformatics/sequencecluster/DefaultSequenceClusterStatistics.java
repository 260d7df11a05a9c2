/*
 * Keeps paired-end counts, annotation keys and feature types for each block of local alignments,
 * keyed by block id, and merges them into totals only when one is asked for. The block-change
 * callbacks update the per-block maps and set a dirty flag under the object's monitor. The
 * synchronized getters then rebuild the totals from those maps if the flag is set. For
 * serialization, the per-block maps are moved into one of two value objects, chosen by the version
 * field, and restoreState reads them back from either form.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;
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

public final class DefaultSequenceClusterStatistics implements SequenceClusterStatistics,
                                                               BlockChangeListener<MutableScatteredLocalAlignment>,
                                                               Replaceable
{
    /**
     * Selects the serialized form: 1 writes all three per-block maps through the second value
     * class, 0 writes only the feature types. restoreState sets 0 when it reads the older form,
     * and any later blockChanged sets it back to 1.
     */
    private int version;
    /**
     * Per-block statistics keyed by block id. blockChanged replaces a block's entry with newly
     * built values rather than merging into the old ones.
     */
    private Map<String, Integer> blockPairedEndCount;
    private Map<String, Set<Object>> blockAnnotationKeys;
    private Map<String, Set<String>> blockFeatureTypes;

    //These are derived from the block maps, and can be accessed from multiple threads.
    private int globalPairedEndCount;
    /**
     * The two public sets are read-only views over these same set objects, so a set a caller
     * already holds shows each later rebuild; updateGlobals must therefore clear and refill these
     * objects, not replace them.
     */
    private final Set<Object> globalAnnotationKeys;
    private final Set<Object> publicAnnotationKeys;
    private final Set<String> globalFeatureTypes;
    private final Set<String> publicGlobalFeatureTypes;
    /**
     * Set by every change to the block maps and by restoreState, and cleared only at the end of
     * updateGlobals.
     */
    private boolean updateNeeded;

    public DefaultSequenceClusterStatistics()
    {
        version = 1;
        blockPairedEndCount = new HashMap<String, Integer>();
        blockAnnotationKeys = new HashMap<String, Set<Object>>();
        blockFeatureTypes = new HashMap<String, Set<String>>();
        globalPairedEndCount = 0;
        globalAnnotationKeys = new HashSet<Object>();
        publicAnnotationKeys = Collections.unmodifiableSet(globalAnnotationKeys);
        globalFeatureTypes = new HashSet<String>();
        publicGlobalFeatureTypes = Collections.unmodifiableSet(globalFeatureTypes);
    }

    public int getVersion()
    {
        return version;
    }

    /**
     * Does nothing, because every statistic comes from the block contents passed to the other
     * callbacks.
     */
    public void setBlockChangeSubject(AbstractLazyIoList<MutableScatteredLocalAlignment> subject)
    {
    }

    /**
     * Drops the block's entries from all three maps; its share is removed from the totals on the
     * next query.
     */
    public synchronized void blockDiscarded(String id)
    {
        blockPairedEndCount.remove(id);
        blockAnnotationKeys.remove(id);
        blockFeatureTypes.remove(id);
        updateNeeded = true;
    }

    /**
     * Scans the entries without holding the lock, counting those that are PairedEndLocalAlignment
     * and gathering feature types and annotation keys from each entry's sequence. Only the final
     * swap into the maps is locked. For example, a block of three alignments, two of them
     * paired-end, stores a count of 2.
     */
    public void blockChanged(String id, List<MutableScatteredLocalAlignment> entries)
    {
        int newBlockPairedEndCount = 0;
        Set<String> newBlockFeatureTypes = new HashSet<String>();
        Set<Object> newBlockAnnotationKeys = new HashSet<Object>();

        for (int i = 0, n = entries.size(); i < n; ++i)
        {
            MutableScatteredLocalAlignment la = entries.get(i);
            if (la instanceof PairedEndLocalAlignment) ++newBlockPairedEndCount;

            BasicSequence bs = la.getBasicSequence();
            bs.collectFeatureTypes(newBlockFeatureTypes);
            bs.collectAnnotationKeys(newBlockAnnotationKeys);
        }

        // The three puts happen in one locked step, so a getter never sees a block with some maps
        // updated and others not.
        synchronized (this)
        {
            blockPairedEndCount.put(id, Integer.valueOf(newBlockPairedEndCount));
            blockAnnotationKeys.put(id, newBlockAnnotationKeys);
            blockFeatureTypes.put(id, newBlockFeatureTypes);
            version = 1;
            updateNeeded = true;
        }
    }

    /**
     * Rebuilds from scratch: any block missing from the iterator is dropped. The nested
     * synchronized block in blockChanged re-enters the monitor this method already holds, so the
     * whole rebuild runs as one locked step.
     */
    public synchronized void blocksChanged(Iterator<Pair<String, List<MutableScatteredLocalAlignment>>> blocks)
    {
        blockPairedEndCount.clear();
        blockAnnotationKeys.clear();
        blockFeatureTypes.clear();

        while (blocks.hasNext())
        {
            Pair<String, List<MutableScatteredLocalAlignment>> block = blocks.next();
            blockChanged(block.left(), block.right());
        }
        updateNeeded = true;
    }

    /**
     * Moves each map's entry from the old block id to the new one, so the block keeps its
     * statistics under its new id.
     */
    public synchronized void blockReceivedNewID(String oldID, String newID)
    {
        CollectionTools.changeKey(blockFeatureTypes, oldID, newID);
        CollectionTools.changeKey(blockAnnotationKeys, oldID, newID);
        CollectionTools.changeKey(blockPairedEndCount, oldID, newID);
        updateNeeded = true;
    }

    /**
     * Callers must hold the monitor; only the synchronized getters call it. It sums the counts and
     * takes the union of the sets. For example, blocks with counts 2 and 3 give 5, and a key found
     * in both blocks appears once.
     */
    private void updateGlobals()
    {
        if (!updateNeeded) return;

        globalPairedEndCount = 0;
        for (Integer n : blockPairedEndCount.values())
            globalPairedEndCount += n.intValue();

        globalAnnotationKeys.clear();
        for (Set<Object> ks : blockAnnotationKeys.values())
            globalAnnotationKeys.addAll(ks);

        globalFeatureTypes.clear();
        for (Set<String> fts : blockFeatureTypes.values())
            globalFeatureTypes.addAll(fts);

        updateNeeded = false;
    }

    /**
     * Each getter first brings the totals up to date, so it reflects every block change made
     * before the call.
     */
    public synchronized int getPairedEndCount()
    {
        updateGlobals();
        return globalPairedEndCount;
    }

    public synchronized Set<String> getFeatureTypes()
    {
        updateGlobals();
        return publicGlobalFeatureTypes;
    }

    public synchronized Set<Object> getAnnotationKeys()
    {
        updateGlobals();
        return publicAnnotationKeys;
    }

    /**
     * The object's type chooses the form. The second value class restores all three maps and sets
     * version 1. Anything else is cast to the older value class, which supplies only feature
     * types, and version 0 keeps writeReplace using that older form.
     */
    public void restoreState(Object obj) throws ObjectStreamException
    {
        if (obj instanceof DefaultSequenceClusterStatisticsValue2)
        {
            DefaultSequenceClusterStatisticsValue2 v = (DefaultSequenceClusterStatisticsValue2) obj;
            blockFeatureTypes = v.blockFeatureTypes;
            blockAnnotationKeys = v.blockAnnotationKeys;
            blockPairedEndCount = v.blockPairedEndCount;
            version = 1;
        }
        else
        {
            DefaultSequenceClusterStatisticsValue v = (DefaultSequenceClusterStatisticsValue) obj;
            blockFeatureTypes = (Map) v.blockFeatureTypes;
            version = 0;
        }
        updateNeeded = true;
    }

    /**
     * Puts the live maps themselves into the value object, picking the form that matches the
     * version.
     */
    public Object writeReplace() throws ObjectStreamException
    {
        if (version == 1)
        {
            DefaultSequenceClusterStatisticsValue2 v2 = new DefaultSequenceClusterStatisticsValue2();
            v2.blockPairedEndCount = blockPairedEndCount;
            v2.blockFeatureTypes = blockFeatureTypes;
            v2.blockAnnotationKeys = blockAnnotationKeys;
            return v2;
        }

        DefaultSequenceClusterStatisticsValue v1 = new DefaultSequenceClusterStatisticsValue();
        v1.blockFeatureTypes = blockFeatureTypes;
        return v1;
    }
}
