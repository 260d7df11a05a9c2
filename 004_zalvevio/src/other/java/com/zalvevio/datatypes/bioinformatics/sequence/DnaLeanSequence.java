/*
 * Represents an in-memory DNA sequence whose storage, copying and slicing come from
 * AbstractLeanSequence, with the alphabet fixed to the shared DNA alphabet. Copies, subsequences
 * and reverse complements are made through private constructors that pass this sequence and a
 * range, region or reverse flag to the parent. For serialization, writeReplace writes a
 * DnaLeanSequenceValue3, and restoreState accepts that class or the other two DnaLeanSequenceValue
 * classes.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.DnaLeanSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.DnaLeanSequenceValue2;
import com.zalvevio.data.bioinformatics.sequences.sequence.DnaLeanSequenceValue3;

import java.io.ObjectStreamException;
import java.util.List;
import java.util.Map;

/**
 * Internal class for Dna which is holding sequences in memory
 */
final class DnaLeanSequence extends AbstractLeanSequence implements Replaceable {

    private static final long serialVersionUID = -3804638256252944484L;
    /**
     * One alphabet instance is shared by every DNA sequence and returned by getAlphabet.
     */
    private static final Alphabet ALPHABET = AlphabetTools.getDnaAlphabet();


    public DnaLeanSequence(final String accession, final byte[] symbolData) {
        super(accession, symbolData);
    }


    public DnaLeanSequence(final String accession, final byte[] symbolData, final Map<Object, Object> titleTags, final List<Feature> features) {
        super(accession, symbolData, titleTags, features);
    }


    /**
     * Builds DNA from an RNA sequence with reverse set to false, which keeps the orientation;
     * toRna converts in the other direction.
     */
    DnaLeanSequence(final RnaLeanSequence sequence) {
        super(sequence, false);
    }


    private DnaLeanSequence(final DnaLeanSequence sequence, final boolean reverse) {
        super(sequence, reverse);
    }


    private DnaLeanSequence(final DnaLeanSequence sequence, final int startPosition, final int endPosition) {
        super(sequence, startPosition, endPosition);
    }


    private DnaLeanSequence(final DnaLeanSequence sequence, final Region r) {
        super(sequence, r);
    }


    @Override
    public Alphabet getAlphabet() {
        return ALPHABET;
    }


    @Override
    public LeanSequence createObject() {
        // Passing false gives a copy in the same orientation, while createReverseComplement passes
        // true.
        return new DnaLeanSequence(this, false);
    }


    @Override
    public LeanSequence createSubsequence(final int startPosition, final int endPosition) {
        return new DnaLeanSequence(this, startPosition, endPosition);
    }


    @Override
    public LeanSequence createSubsequence(final Region r) {
        return new DnaLeanSequence(this, r);
    }


    @Override
    public LeanSequence createReverseComplement() {
        return new DnaLeanSequence(this, true);
    }


    public RnaLeanSequence toRna() {
        return new RnaLeanSequence(this);
    }


    /**
     * Creates an instance with no sequence data of its own, which restoreState can then fill from
     * a value object.
     */
    public DnaLeanSequence() {
    }


    @Override
    public void restoreState(final Object source) throws ObjectStreamException {
        // DnaLeanSequenceValue3 is tested before DnaLeanSequenceValue2. Any other object reaches
        // the final cast, which throws ClassCastException unless the object is a
        // DnaLeanSequenceValue.
        if (source instanceof DnaLeanSequenceValue3) {
            restoreStateAbstractLeanSequence((DnaLeanSequenceValue3) source);
        } else if (source instanceof DnaLeanSequenceValue2) {
            restoreStateAbstractLeanSequence((DnaLeanSequenceValue2) source);
        } else {
            restoreStateAbstractLeanSequence((DnaLeanSequenceValue) source);
        }
    }


    @Override
    public Object writeReplace() throws ObjectStreamException {
        // This always writes the Value3 form, so a serialized sequence is restored through the
        // first branch of restoreState.
        final DnaLeanSequenceValue3 out = new DnaLeanSequenceValue3();
        writeReplaceAbstractLeanSequence(out);
        return out;
    }


}
