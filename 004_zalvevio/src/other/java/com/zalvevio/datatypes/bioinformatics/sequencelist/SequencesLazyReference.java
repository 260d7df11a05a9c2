package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;

import java.util.Collections;
import java.util.List;

/**
 * Lazy reference used by {@link AbstractSequenceList}, in order to defer loading of the internal structure
 * until its objects are accessed.
 *
 */
final class SequencesLazyReference extends LazyReference<ClcObjectIoList<BasicSequence>> {

    private static final long serialVersionUID = 1L;

    /**
     * Stores the sequences in the case where the object needs to be initialized before the final data list is created.
     * This is only set when this reference is initialized from chached in-memory sequences
     */
    List<Sequence> sequences;

    /** Lazy reference block size */
    private final int blockSize;

    /** Sequence list used as context */
    private final AbstractSequenceList sequenceList;

    /**
     * Transient sequences reference, initialized with in-memory sequences.
     *
     * @param sequenceList Lazy sequence list
     * @param name         Reference name
     * @param initialSequences Sequences this loader should load
     */
    SequencesLazyReference(AbstractSequenceList sequenceList, String name, List<Sequence> initialSequences) {
        super(sequenceList, name);
        this.sequenceList = sequenceList;
        // The unmodifiable list is a view, so changes the caller makes to initialSequences before
        // createObject runs are still seen. This constructor fixes the block size at 100.
        this.sequences = Collections.unmodifiableList(initialSequences);
        this.blockSize = 100;
    }

    /**
     * Persistent sequence reference referring to a stored id.
     *
     * @param sequenceList Lazy sequence list
     * @param name         Reference name
     * @param sequencesId  Id of the resource where sequences are stored
     */
    SequencesLazyReference(AbstractSequenceList sequenceList, String name, int sequencesId) {
        super(sequenceList, name);
        this.sequenceList = sequenceList;
        // The data is found by id. sequences is left empty so createObject adds nothing, and the
        // block size is fixed at 10000.
        setId(sequencesId);
        this.sequences = Collections.emptyList();
        this.blockSize = 10000;
    }

    /**
     * Uninitialized lazy reference.
     *
     * @param sequenceList Lazy sequence list
     * @param name         Reference name
     * @param blockSize    Block size
     */
    SequencesLazyReference(AbstractSequenceList sequenceList, int blockSize, String name) {
        super(sequenceList, name);
        this.sequenceList = sequenceList;
        this.sequences = Collections.emptyList();
        // Starts with no sequences and uses the block size given by the caller.
        this.blockSize = blockSize;
    }

    @Override
    public synchronized ClcObjectIoList<BasicSequence> checkOut() throws PersistenceExceptionUnchecked {
        // Every checked-out list gets the sequence list as context and the statistics as its block
        // listener, however the list was created.
        ClcObjectIoList<BasicSequence> list = super.checkOut();
        list.setTransientContext(sequenceList, null);
        list.setBlockChangeListener(sequenceList.statistics);
        return list;
    }

    @Override
    public synchronized void setContextOn(ClcObjectIoList<BasicSequence> list) throws PersistenceExceptionUnchecked {
        list.setTransientContext(sequenceList, null);
        list.setBlockChangeListener(sequenceList.statistics);
    }

    /**
     * Creates a new list with this reference as its lazy reference parent, filled with any in-memory sequences
     * this reference was initialized with.
     */
    @Override
    protected ClcObjectIoList<BasicSequence> createObject() {
        try {
            ClcObjectIoList<BasicSequence> ioList = new ClcObjectIoList<BasicSequence>(sequenceList, null, blockSize);
            ioList.setLazyReferenceParent(this);
            if (!sequences.isEmpty()) {
                // The listener is set before addAll so the statistics see the blocks added here.
                ioList.setBlockChangeListener(sequenceList.statistics);
                ioList.addAll(sequences);
                // The in-memory sequences are added only once; a later createObject starts with an
                // empty list.
                sequences = Collections.emptyList(); // to allow garbage collection
            }
            return ioList;
        } catch (PersistenceExceptionUnchecked persistenceException) {
            // unwrap returns its argument unchanged, so the same exception is rethrown.
            throw unwrap(persistenceException);
        }
    }

    private static PersistenceExceptionUnchecked unwrap(PersistenceExceptionUnchecked toUnwrap) {
        return toUnwrap;
    }
}
