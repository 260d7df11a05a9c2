/*
 * Lazily supplies the ClcObjectIoList of sequences owned by an AbstractSequenceList. Whenever a
 * list is checked out or given context, the parent becomes its transient context and the parent's
 * statistics object its block change listener, so checkOut and setContextOn keep those two calls
 * together. Sequences passed to the third constructor wait until createObject first runs, are
 * copied into the new list, then dropped.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;

import java.util.Collections;
import java.util.List;

/**
 * A reference for working on the elements in a list of sequences
 */
final class SequencesLazyReference extends LazyReference<ClcObjectIoList<BasicSequence>> {
    private static final long serialVersionUID = 1L;


    private final AbstractSequenceList asl;
    /**
     * Starts empty or as an unmodifiable view of the caller's list, so changes the caller makes to
     * that list before createObject still show through. Emptied after seeding, so the sequences
     * are added only once.
     */
    List<Sequence> sequences;

    private final int blockSize;

    SequencesLazyReference(AbstractSequenceList parent, int blockSize, String className) {
        super(parent, className);
        asl = parent;
        sequences = Collections.emptyList();
        this.blockSize = blockSize;
    }

    /**
     * Sets the given id and uses a block size of 10000, whereas the sequences constructor uses
     * 100.
     */
    SequencesLazyReference(AbstractSequenceList parent, String className, int id){
        super(parent, className);
        asl = parent;
        setId(id);
        sequences = Collections.emptyList();
        this.blockSize = 10000;
    }

    SequencesLazyReference(AbstractSequenceList parent, String className, List<Sequence> sequences) {
        super(parent, className);
        asl = parent;
        this.sequences = Collections.unmodifiableList(sequences);
        blockSize = 100;
    }


    @Override
    public synchronized ClcObjectIoList<BasicSequence> checkOut() throws PersistenceExceptionUnchecked {
        // The list from super gets the context and listener on every checkout, not only when first
        // created.
        ClcObjectIoList<BasicSequence> checkedOut = super.checkOut();
        checkedOut.setTransientContext(asl, null); 
        checkedOut.setBlockChangeListener(asl.statistics);
        return checkedOut;
    }

    @Override
    public synchronized void setContextOn(ClcObjectIoList<BasicSequence> sequencesList) throws PersistenceExceptionUnchecked {
         sequencesList.setTransientContext(asl, null);
         sequencesList.setBlockChangeListener(asl.statistics);
    }

    protected ClcObjectIoList<BasicSequence> createObject() {
        ClcObjectIoList<BasicSequence> list = new ClcObjectIoList<BasicSequence>(asl, null, blockSize); 
        list.setLazyReferenceParent(this);
        // The listener is attached before addAll so the added sequences reach the parent's
        // statistics; with nothing to seed, no listener is set here.
        if (!sequences.isEmpty()) {
            list.setBlockChangeListener(asl.statistics);
            list.addAll(sequences);
            sequences = Collections.emptyList();
        }
        return list;
    }
}
