/*
 * Gives an AbstractSequenceList lazy access to its stored ClcObjectIoList of sequences. Each time
 * the io list is checked out or given context, it is tied to the owning list and reports block
 * changes to the list's statistics. The three constructors fit three cases: a new empty list with
 * a chosen block size, an existing stored list found by id, and a list seeded from given
 * sequences. Seeded sequences are added once, when createObject first builds the io list.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;

import java.util.Collections;
import java.util.List;

/*package*/ final class SequencesLazyReference extends LazyReference<ClcObjectIoList<BasicSequence>> {

    /*package*/ SequencesLazyReference(
            AbstractSequenceList sequenceList,
            int blockSize,
            String iolistName
    ) {
        super(sequenceList, iolistName);
        this.sequenceList = sequenceList;
        sequences = Collections.emptyList();
        this.blockSize = blockSize;
    }

    /*package*/ SequencesLazyReference(
            AbstractSequenceList sequenceList,
            String iolistName,
            int id
    ) {
        super(sequenceList, iolistName);
        this.sequenceList = sequenceList;
        // The id is set right after the super call, before the remaining fields, so the reference
        // points at existing stored data.
        setId(id);
        sequences = Collections.emptyList();
        // A block size of 10000 is used for a list that is found by id.
        blockSize = 10000;
    }

    /*package*/ SequencesLazyReference(
            AbstractSequenceList sequenceList,
            String iolistName,
            List<Sequence> sequences
    ) {
        super(sequenceList, iolistName);
        this.sequenceList = sequenceList;
        // Keeps an unmodifiable view of the caller's list. The sequences are copied into the io
        // list only when createObject runs.
        this.sequences = Collections.unmodifiableList(sequences);
        blockSize = 100;
    }

    @Override
    public synchronized ClcObjectIoList<BasicSequence> checkOut() throws PersistenceExceptionUnchecked {
        ClcObjectIoList<BasicSequence> ioList = super.checkOut();
        // Context is reapplied on every checkout, so any io list handed out is bound to this
        // sequence list and its statistics listener.
        ioList.setTransientContext(sequenceList, null);
        ioList.setBlockChangeListener(sequenceList.statistics);
        return ioList;
    }

    @Override
    public synchronized void setContextOn(ClcObjectIoList<BasicSequence> ioList) throws PersistenceExceptionUnchecked {
        ioList.setTransientContext(sequenceList, null);
        ioList.setBlockChangeListener(sequenceList.statistics);
    }

    @Override
    protected ClcObjectIoList<BasicSequence> createObject() {
        ClcObjectIoList<BasicSequence> ioList = new ClcObjectIoList<>(sequenceList, null, blockSize);
        try {
            ioList.setLazyReferenceParent(this);
            // The listener is attached before addAll, so the statistics see the seeded sequences
            // as they are added.
            if (!sequences.isEmpty()) {
                ioList.setBlockChangeListener(sequenceList.statistics);
                ioList.addAll(sequences);
                // The seed is dropped after use, so building the object again does not add the
                // same sequences twice.
                sequences = Collections.emptyList();
            }
            return ioList;
        }catch (PersistenceExceptionUnchecked e) {
            throw e;
        }
    }

    private final int blockSize;
    private final AbstractSequenceList sequenceList;
    /**
     * Package-visible and not final, because createObject replaces it with an empty list after
     * seeding.
     */
    List<Sequence> sequences;

    private static final long serialVersionUID = 1L;
}
