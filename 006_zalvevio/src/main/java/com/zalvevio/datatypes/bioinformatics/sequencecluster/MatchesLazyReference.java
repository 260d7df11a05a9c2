/*
 * A lazy reference to a sequence cluster's list of MutableScatteredLocalAlignment matches. Each
 * time a list is checked out or passed to setContextOn, it gets the owning LazySequenceCluster as
 * transient context with BLOCK_ACCESS_STRATEGY, and the cluster's statistics become its block
 * change listener. createObject builds a new empty list and can fill it from eagerMatches a single
 * time. getUser() is cast to LazySequenceCluster in every override, so the user passed to either
 * constructor must be one when those methods run.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;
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
     * Block entries are cast to MutableScatteredLocalAlignment, and the object stored per entry is
     * its sequence, read and written through the direct accessors.
     */
    static final BlockAccessStrategy BLOCK_ACCESS_STRATEGY = new BlockAccessStrategy() {

        @Override
        public ClcObject getClcObjectFromBlockEntry(ClcObjectContainer entry) {
            return ((MutableScatteredLocalAlignment) entry).getSequenceDirect();
        }

        @Override
        public void setClcObjectInBlockEntry(ClcObjectContainer entry, ClcObject object) {
            ((MutableScatteredLocalAlignment) entry).setSequenceDirect((Sequence) object);
        }
    };

    /**
     * Matches to add to the list when it is created; emptied afterwards.
     */
    List<MutableScatteredLocalAlignment> eagerMatches;

    MatchesLazyReference(LazyReferenceUser sc, String uniqueId) {
        super(sc, uniqueId);
        // An empty list means createObject adds nothing and registers no block change listener.
        eagerMatches = Collections.emptyList();
    }

    MatchesLazyReference(LazySequenceCluster sc, String uniqueId, int id) {
        super(sc, uniqueId);
        setId(id);
        eagerMatches = Collections.emptyList();
    }

    @Override
    public synchronized ClcObjectIoList<MutableScatteredLocalAlignment> checkOut() throws PersistenceExceptionUnchecked {
        ClcObjectIoList<MutableScatteredLocalAlignment> list = super.checkOut();
        final LazySequenceCluster sc = (LazySequenceCluster) getUser();
        // Context and listener are reattached on every checkout, so a list that was just created
        // or reloaded is wired to the cluster before anyone uses it.
        list.setTransientContext(sc, BLOCK_ACCESS_STRATEGY);
        list.setBlockChangeListener((DefaultSequenceClusterStatistics) sc.getStatistics());
        return list;
    }

    @Override
    public synchronized void setContextOn(ClcObjectIoList<MutableScatteredLocalAlignment> list)
            throws PersistenceExceptionUnchecked {
        final LazySequenceCluster sc = (LazySequenceCluster) getUser();
        list.setTransientContext(sc, BLOCK_ACCESS_STRATEGY);
        list.setBlockChangeListener((DefaultSequenceClusterStatistics) sc.getStatistics());
        // The context is set before checkIn, so the checked-in list carries the same cluster
        // wiring as one from checkOut.
        super.checkIn(list);
    }

    @Override
    protected ClcObjectIoList<MutableScatteredLocalAlignment> createObject() {
        final LazySequenceCluster sc = (LazySequenceCluster) getUser();
        ClcObjectIoList<MutableScatteredLocalAlignment> list =
                new ClcObjectIoList<MutableScatteredLocalAlignment>(sc, BLOCK_ACCESS_STRATEGY, LazySequenceCluster.blockSize);

        list.setLazyReferenceParent(this);
        // The listener is registered before addAll so the statistics see the eager additions;
        // eagerMatches is then reset to empty so that creating the list again does not add the
        // same matches twice.
        if (!eagerMatches.isEmpty()) {
            list.setBlockChangeListener((DefaultSequenceClusterStatistics) sc.getStatistics());
            list.addAll(eagerMatches);
            eagerMatches = Collections.emptyList();
        }
        return list;
    }

}
