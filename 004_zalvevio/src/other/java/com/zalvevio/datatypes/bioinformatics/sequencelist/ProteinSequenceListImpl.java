/*
 * Protein variant of AbstractSequenceList. It accepts only ProteinSequence objects, reports
 * isNucleotide as false and returns the ProteinSequenceList interface name as its class key.
 * Copies and empty copies keep the block size and read group. Serialization writes a
 * ProteinLazySequenceListValue, and restoreState reads either that or the older
 * ProteinSequenceListValue.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.list.ProteinLazySequenceListValue;
import com.zalvevio.data.bioinformatics.sequences.list.ProteinSequenceListValue;

import java.io.ObjectStreamException;

/**
 * Default implementation of {@link ProteinSequenceList}
 *
 */
final class ProteinSequenceListImpl extends AbstractSequenceList implements ProteinSequenceList, Replaceable {

    private static final long serialVersionUID = 2637952956737934412L;

    /**
     * Create a new sequence list
     *
     * @param blockSize Block size
     * @param readGroup Read group
     */
    public ProteinSequenceListImpl(final int blockSize, final ReadGroup readGroup) {
        super(blockSize, readGroup);
    }

    /*
     * Implementation of SequenceList
     */
    @Override
    public boolean isNucleotide() {
        return false;
    }

    public boolean canImport(Object o) {
        // Import is limited to ProteinSequence instances; nucleotide sequences are rejected.
        return o instanceof ProteinSequence;
    }

    public String getClassKey() {
        return "com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList";
    }

    protected ClcObject createObjectInner() {
        ProteinSequenceListImpl r = new ProteinSequenceListImpl(getBlockSize(), getReadGroup());
        // The copy's fields are filled inside a no-undo block and marked dirty before the block
        // ends, the same order the nucleotide list uses.
        r.startNoUndoBlock();
        copyFields(r);
        r.setDirty(true);
        r.endNoUndoBlock();
        return r;
    }

    /*
     * Implementation of ProteinSequenceList method
     */

    /**
     * Create an empty object of the same type as this sequence list.
     *
     * @return A new empty sequence list
     */
    public SequenceList createEmptyObject() {
        ProteinSequenceListImpl r = new ProteinSequenceListImpl(getBlockSize(), getReadGroup());
        // copyFields is called with false here, not the one-argument form used for full copies,
        // and the result is neither marked dirty nor bracketed.
        copyFields(r, false);
        return r;
    }

    ProteinSequenceListImpl() {
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        ProteinLazySequenceListValue value = new ProteinLazySequenceListValue();
        // The superclass writes the shared state into the protein value object.
        super.writeReplace(value);
        return value;
    }
    @Override
    public void restoreState(Object object) {
        // An object of any other type leaves the list unchanged.
        if (object instanceof ProteinLazySequenceListValue) {
            super.restoreState((ProteinLazySequenceListValue) object);
        } else if (object instanceof ProteinSequenceListValue) {
            ProteinSequenceListValue value = (ProteinSequenceListValue) object;
            // The older value supplies its own sequenceList to the superclass alongside the value.
            super.restoreState(value, value.sequenceList);
        }
    }

}
