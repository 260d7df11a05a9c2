/*
 * Keeps restriction-analysis state for one sequence or sequence list: the cutters sorted by name,
 * hits stored per sequence, and per-cutter site lists and counts. A listener registered on the
 * source at construction calls the given ChangeHandler on residue, linearity, list or feature
 * changes, so the owner can rebuild; cleanup must be called to unregister it. Hits, site lists and
 * counts are not computed here: initHits creates an empty hit map and restoreFrom takes all three
 * from a CutSiteCache, while setCutters2 and cleanup discard the hit map.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceFeatureChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceLinearEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceResiduesReplacedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to hold sets of cutters
 */
public class RestrictionSiteCache implements Cleanupable {

    /**
     * Object whose events are watched; when null no listener is registered and getSequences
     * throws.
     */
    private ClcObject source = null;
    private ObjectListener sourceListener = null;
    private Sequence sequence;
    private SequenceCutter[] cutters;
    /**
     * Indexed like cutters; getSites picks an entry by the cutter's position in that array.
     */
    private List<RestrictionSite>[] sitesPerCutter;
    private int[] siteCounts;
    /**
     * Null until initHits or restoreFrom runs; getHits and hasMultipleHitSets read null as no hits
     * known.
     */
    private Map<Sequence, List<RestrictionHit>[]>  hitsBySequence;


    interface ChangeHandler {
        void onChange(); 
    }

    /**
     * Create a new RestrictionSiteCache
     */
    RestrictionSiteCache(ClcObject source, final ChangeHandler changeHandler) {
        this.source = source;
        if (source != null) {
            sourceListener = new ObjectListener() {
                @Override
                public void eventOccurred(ObjectEvent evt) {
                    // Only these four event types reach the handler; all other events are ignored.
                    if (evt instanceof SequenceResiduesReplacedEvent ||
                        evt instanceof SequenceLinearEvent ||
                        evt instanceof  SequenceListEvent ||
                        evt instanceof SequenceFeatureChangedEvent)  {
                        changeHandler.onChange();
                    }
                }
            };
            source.addListener(sourceListener);
        }
    }

    @Override
    public void cleanup() {
        if (source != null)
            source.removeListener(sourceListener);
        // Clearing source makes a repeated cleanup skip removeListener, and clearing the map makes
        // getHits answer null.
        source = null;
        hitsBySequence = null;
    }

    ClcObject getSource() {
        return source;
    }

    void setSequence(Sequence sequence) {
        this.sequence = sequence;
    }

    Sequence getSequence() {
        return sequence;
    }

    void setCutters2(SequenceCutter[] cutters) {
        this.cutters = cutters;
        // Sorts the caller's own array in place, case-insensitively by name, so indexes follow
        // name order; hits held for the previous cutter set are dropped.
        Arrays.sort(this.cutters, new CutterNameComparator(this));
        this.hitsBySequence = null;
    }

    SequenceCutter[] getCutters2() {
        return cutters;
    }

    int indexOfCutter(SequenceCutter cutter) {
        return ArrayTools.indexOf(cutters, cutter);
    }

    List<Sequence> getSequences() {
        List<Sequence> seqs = null;
        if (source instanceof Sequence) {
            seqs = Collections.singletonList((Sequence) source);
        } else if (source instanceof SequenceList) {
            SequenceList sl = (SequenceList) source;
            // A list of more than 100000 sequences yields null rather than a list, so callers must
            // handle null.
            if (sl.size() <= 100000.0) {
                seqs = new ArrayList<Sequence>(sl.size());
                MovableSequenceIterator msi = sl.getSequenceIterator();
                while (msi.hasNext()) {
                    seqs.add(msi.next());
                }
            }
        } else {
            throw new AssertionError("Unknown ClcObject " + source);
        }

        return seqs;
    }

    List<RestrictionHit>[] getHits(Sequence seq) {
        if (hitsBySequence == null) {
            // Null is answered both before hits are initialised and, below, for a sequence with no
            // stored entry.
            return null;
        } else {
            return hitsBySequence.get(seq);
        }
    }

    boolean hasMultipleHitSets() {
        return (hitsBySequence != null && hitsBySequence.size() > 1);
    }

    /**
     * sc must be in the current cutters array and restoreFrom must have run, or no valid entry is
     * found.
     */
    List<RestrictionSite> getSites(SequenceCutter sc) {
        return sitesPerCutter[indexOfCutter(sc)];
    }

    int[] getSiteCounts() {
        return siteCounts;
    }

    void initHits() {
        hitsBySequence = new HashMap<Sequence, List<RestrictionHit>[]>();
    }

    /**
     * Shares the other cache's map and arrays by reference instead of copying them, so later
     * changes to them are seen here too.
     */
    void restoreFrom(CutSiteCache sm) {
        hitsBySequence = sm.hitsBySequence;
        siteCounts = sm.cutPositions;
        sitesPerCutter = sm.siteLists;
    }
}
