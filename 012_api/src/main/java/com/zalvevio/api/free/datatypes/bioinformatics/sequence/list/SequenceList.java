package com.zalvevio.api.free.datatypes.bioinformatics.sequence.list;

import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.free.datatypes.ClcImportExportTabular;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

import java.util.List;

/**
 * A list of sequences that also serves as a sequence source and as tabular data that can be
 * imported and exported.
 */
public interface SequenceList extends ClcObject, SequenceSource, ClcImportExportTabular<Sequence>, Tabular {

    public int size();

    public boolean isNucleotide();

    public Alphabet getAlphabet();

    /**
     * Declared to throw IndexOutOfBoundsException when the sequence number is outside the list.
     */
    public Sequence getSequence(int sequenceNo) throws IndexOutOfBoundsException;

    public BasicSequence getBasicSequence(int sequenceNo) throws IndexOutOfBoundsException;

    /**
     * @param sequenceId is the ID of the sequence
     * @return the index (0-based) of the sequence with the ID <code>sequenceId</code> or <code>-1</code> if there is no such sequence
     */
    public int getSequenceNumber(String sequenceId);

    public MovableSequenceIterator getSequenceIterator();

    /**
     * Removing a sequence shifts the numbers of the sequences after it, as the list is addressed
     * by 0-based position.
     */
    public void removeSequence(int position);

    public void addSequence(final Sequence sequence);

    /**
     * Position is the 0-based index the new sequence will occupy.
     */
    public void addSequence(int position, final Sequence sequence);

    public IoList<BasicSequence> asIoListofBasicSequences();

    public List<Sequence> asListOfSequences();

    public Sequence getActiveSequence();

    public SequenceListStatistics getStatistics();

    public ReadGroup getReadGroup();

    public void setReadGroup(ReadGroup readGroup);

    /**
     * Returns an empty sequence list with the same alphabet and read group as this.
     *
     * @return an empty sequence list with the same alphabet and read group as this
     */
    public SequenceList createEmptyObject();

    /**
     * Returns the size of the internal blocks that is used for sparse list storage, i.e. the maximum number of sequences that are put in a block.
     * The size must be positive (> 0).
     *
     * @return the block size
     */
    public int getBlockSize();

    /**
     * Narrows the table model return type to TypedClcTableModel.
     */
    @Override
    public TypedClcTableModel getTableModel();

}
