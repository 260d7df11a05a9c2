/*
 * Collects motif hits into lists keyed by sequence id, ignoring the motif index. handleHits
 * appends to an existing list or stores the given list itself, and handleHit creates a list on
 * first use. getSequenceWrappers returns a read-only view of the map, but the lists inside it can
 * still be modified.
 */
package com.zalvevio.progene.base.algo.motif;

import com.zalvevio.api.clc.datatypes.bioinformatics.patterns.SequenceWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MotifSearchResultBuilder implements MotifSearchCallback {

    private final Map<String, List<SequenceWrapper>> seqWrappers;

    public MotifSearchResultBuilder() {
        this.seqWrappers = new HashMap<String, List<SequenceWrapper>>();
    }

    public Map<String, List<SequenceWrapper>> getSequenceWrappers() {
        return Collections.unmodifiableMap(seqWrappers);
    }

    public void handleHits(int motifIndex, String sequenceId, List<SequenceWrapper> matchList) {
        List<SequenceWrapper> wp = seqWrappers.get(sequenceId);
        if (wp != null) {
            wp.addAll(matchList);
            seqWrappers.put(sequenceId, wp);
        } else {
            // The caller's list becomes the stored list, so later hits for the same sequence are
            // added into it.
            seqWrappers.put(sequenceId, matchList);
        }
    }

    public void handleHit(int motifIndex, SequenceWrapper sw) {
        List<SequenceWrapper> wp = seqWrappers.get(sw.getSequenceId());
        if (wp != null) {
            wp.add(sw);
        } else {
            List<SequenceWrapper> tmpList = new ArrayList<SequenceWrapper>();
            tmpList.add(sw);
            seqWrappers.put(sw.getSequenceId(), tmpList);
        }
    }
}
