/*
 * Nucleotide variant of AbstractSequenceList. It accepts only NucleotideSequence objects, reports
 * itself as nucleotide and supplies its own class key and size text. Full copies and empty copies
 * are made with the same block size and read group. Serialization always writes a
 * NucleotideLazySequenceListValue, while restoreState also accepts the older
 * NucleotideSequenceListValue, which carries a sequenceList of its own.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.list.NucleotideLazySequenceListValue;
import com.zalvevio.data.bioinformatics.sequences.list.NucleotideSequenceListValue;

import java.io.ObjectStreamException;

/**
 * Implementation of {@link NucleotideSequenceList}
 *
 */
final class NucleotideSequenceListImpl extends AbstractSequenceList implements NucleotideSequenceList, Replaceable {

    static final long serialVersionUID = 2873984099620602530L;

    /**
     * Create a new sequence list
     * @param blockSize Block size
     * @param readGroup Read group
     */
    public NucleotideSequenceListImpl(final int blockSize, final ReadGroup readGroup) {
        super(blockSize, readGroup);
    }

    @Override
    public boolean canImport(Object o) {
        return o instanceof NucleotideSequence;
    }

    @Override
    public String getClassKey() {
        // A fixed key naming the NucleotideSequenceList interface rather than this class.
        return "com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList";
    }

    @Override
    protected ClcObject createObjectInner() {
        final NucleotideSequenceListImpl r = new NucleotideSequenceListImpl(getBlockSize(), getReadGroup());
        // Fields are copied between startNoUndoBlock and endNoUndoBlock, and the copy is marked
        // dirty before the block is closed.
        r.startNoUndoBlock();
        copyFields(r);
        r.setDirty(true);
        r.endNoUndoBlock();
        return r;
    }

    /*
     * Implementation of NucleotideSequenceList method
     */

    @Override
    public SequenceList createEmptyObject() {
        NucleotideSequenceListImpl r = new NucleotideSequenceListImpl(getBlockSize(), getReadGroup());
        // Unlike createObjectInner, this uses copyFields with false, and it sets no dirty flag and
        // adds no no-undo bracketing.
        copyFields(r, false);
        return r;
    }

    @Override
    public boolean isNucleotide() {
        return true;
    }

    @Override
    public String getSizeDescription() {
        if (PairedSequenceListTools.isPairedSequenceList(this)) {
            // A paired list reports its count with grouping, for example 12,000 sequences in
            // pairs, using the default locale's separator. Other lists use the superclass text.
            return String.format("%,d sequences in pairs", size());
        }
        return super.getSizeDescription();
    }

    NucleotideSequenceListImpl()
    {}


    @Override
    public Object writeReplace() throws ObjectStreamException {
        NucleotideLazySequenceListValue value = new NucleotideLazySequenceListValue();
        // The superclass fills the new value object, so this class only chooses the nucleotide
        // value type.
        super.writeReplace(value);
        return value;
    }

    @Override
    public void restoreState(Object object) {
        // The lazy form is checked first. An object of any other type is ignored, leaving the list
        // unchanged.
        if (object instanceof  NucleotideLazySequenceListValue) {
            super.restoreState((NucleotideLazySequenceListValue) object);
        } else if (object instanceof NucleotideSequenceListValue) {
            NucleotideSequenceListValue value = (NucleotideSequenceListValue) object;
            // The older value is passed to the superclass together with the sequenceList it holds.
            super.restoreState(value, value.sequenceList);
        }
    }
}
