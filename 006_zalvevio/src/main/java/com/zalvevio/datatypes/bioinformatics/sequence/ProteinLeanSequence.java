/*
 * Holds a flat protein sequence on the lean-sequence base class, with the protein alphabet fixed
 * for every instance. Copies and subsequences come from private constructors that delegate to the
 * base class. Both complement operations throw UnsupportedOperationException. Serialization always
 * writes the newest value class and reads any of three older ones.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinLeanSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinLeanSequenceValue2;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinLeanSequenceValue3;

import java.io.ObjectStreamException;
import java.util.List;
import java.util.Map;

/**
 * A flat protein sequence.
 */
final class ProteinLeanSequence extends AbstractLeanSequence implements Replaceable {

    public ProteinLeanSequence(String sequenceName, byte[] dat) {
        super(sequenceName, dat);
    }

    public ProteinLeanSequence(String sequenceName, byte[] dat, Map<Object, Object> annotations, List<Feature> featureList) {
        super(sequenceName, dat, annotations, featureList);
    }

    /**
     * Constructor used to create copies.
     *
     * @param other Sequence to copy
     */
    private ProteinLeanSequence(ProteinLeanSequence other) {
        // The false argument means the copy is never reverse complemented, since that has no
        // meaning for protein.
        super(other, false);
    }

    private ProteinLeanSequence(ProteinLeanSequence other, int start, int end) {
        super(other, start, end);
    }

    private ProteinLeanSequence(ProteinLeanSequence other, Region selectedLocation) {
        super(other, selectedLocation);
    }

    //
    // Methods related to alphabet
    //

    private static final Alphabet ALPHABET = AlphabetTools.getProteinAlphabet();
    /**
     * The alphabet is looked up once, when the class is initialised, so every call returns that
     * same instance.
     */
    @Override
    public Alphabet getAlphabet() {
        return ALPHABET;
    }

    //
    // Sequence construction
    //

    public LeanSequence createObject() {
        return new ProteinLeanSequence(this);
    }

    public LeanSequence createReverseComplement() {
        // Callers must not ask for a complement of a protein; the operation always fails with
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Cannot complement a protein sequence");
    }

    public void reverseComplement() {
        throw new UnsupportedOperationException("Cannot complement a protein sequence");
    }

    public LeanSequence createSubsequence(int startPosition, int endPosition) {
        return new ProteinLeanSequence(this, startPosition, endPosition);
    }

    public LeanSequence createSubsequence(Region selectedLocation) {
        return new ProteinLeanSequence(this, selectedLocation);
    }

    //
    // Implementation of Replaceable
    //

    private static final long serialVersionUID = -3804638256252944484L;


    /**
     * No-arg constructor used when restoring serialized state.
     */
    public ProteinLeanSequence() {
    }

    public void restoreState(Object obj) throws ObjectStreamException {
        // The newest value class is checked first; anything that is neither the third nor the
        // second form is cast to the first form, so an object of an unrelated class fails with
        // ClassCastException.
        if (obj instanceof ProteinLeanSequenceValue3) {
            super.restoreStateAbstractLeanSequence((ProteinLeanSequenceValue3)obj);
        } else if (obj instanceof ProteinLeanSequenceValue2) {
            super.restoreStateAbstractLeanSequence((ProteinLeanSequenceValue2)obj);
        } else {
            super.restoreStateAbstractLeanSequence((ProteinLeanSequenceValue)obj);
        }
    }

    public Object writeReplace() throws ObjectStreamException {
        // Writing always uses the third value form, whichever form the sequence was read from.
        ProteinLeanSequenceValue3 val = new ProteinLeanSequenceValue3();
        super.writeReplaceAbstractLeanSequence(val);
        return val;
    }

}
