/*
 * Holds a flat RNA sequence on the lean-sequence base class, with the RNA alphabet fixed for every
 * instance. A private copy constructor's flag decides between a plain copy and a reverse
 * complement, and subsequences come from the start/end or Region constructors. Conversion from a
 * lean DNA sequence goes through a package-private constructor, and toDna goes the other way.
 * Serialization always writes the third value form and reads any of three.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.RnaLeanSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.RnaLeanSequenceValue2;
import com.zalvevio.data.bioinformatics.sequences.sequence.RnaLeanSequenceValue3;

import java.io.ObjectStreamException;
import java.util.List;
import java.util.Map;

/**
 * A flat rna sequence.
 */
final class RnaLeanSequence extends AbstractLeanSequence implements Replaceable {

    public RnaLeanSequence(String sequenceName, byte[] dat) {
        super(sequenceName, dat);
    }

    public RnaLeanSequence(String sequenceName, byte[] dat, Map<Object, Object> annotations, List<Feature> featureList) {
        super(sequenceName, dat, annotations, featureList);
    }

    /**
     * Constructor used to create copies.
     *
     * @param other Sequence to copy
     * @param inverted Reverse complement if true
     */
    private RnaLeanSequence(RnaLeanSequence other, boolean inverted) {
        // When inverted is true the base class builds the reverse complement; createObject passes
        // false and createReverseComplement passes true.
        super(other, inverted);
    }

    private RnaLeanSequence(RnaLeanSequence other, int start, int end) {
        super(other, start, end);
    }

    private RnaLeanSequence(RnaLeanSequence other, Region selectedLocation) {
        super(other, selectedLocation);
    }

    // Conversion from a dna sequence
    RnaLeanSequence(DnaLeanSequence other) {
        // Conversion uses the same copy path with inverted false, so the DNA symbols are not
        // reverse complemented on the way in.
        super(other, false);
    }

    //
    // Methods related to alphabet
    //

    private static final Alphabet ALPHABET = AlphabetTools.getRnaAlphabet();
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
        return new RnaLeanSequence(this, false);
    }

    public LeanSequence createReverseComplement() {
        return new RnaLeanSequence(this, true);
    }

    public LeanSequence createSubsequence(int startPosition, int endPosition) {
        return new RnaLeanSequence(this, startPosition, endPosition);
    }

    public LeanSequence createSubsequence(Region selectedLocation) {
        return new RnaLeanSequence(this, selectedLocation);
    }

    //
    // Conversion to other sequence types
    //

    public DnaLeanSequence toDna() {
        // The conversion is done by the DnaLeanSequence constructor that takes an RNA sequence,
        // and this object is left unchanged.
        return new DnaLeanSequence(this);
    }

    //
    // Implementation of Replaceable
    //

    private static final long serialVersionUID = -3804638256252944484L;


    /**
     * No-arg constructor used when restoring serialized state.
     */
    public RnaLeanSequence() {
    }

    public void restoreState(Object obj) throws ObjectStreamException {
        // The newest value class is checked first; anything that is neither the third nor the
        // second form is cast to the first form, so an object of an unrelated class fails with
        // ClassCastException.
        if (obj instanceof RnaLeanSequenceValue3) {
            super.restoreStateAbstractLeanSequence((RnaLeanSequenceValue3)obj);
        } else if (obj instanceof RnaLeanSequenceValue2) {
            super.restoreStateAbstractLeanSequence((RnaLeanSequenceValue2)obj);
        } else {
            super.restoreStateAbstractLeanSequence((RnaLeanSequenceValue)obj);
        }
    }

    public Object writeReplace() throws ObjectStreamException {
        // Writing always uses the third value form, whichever form the sequence was read from.
        RnaLeanSequenceValue3 val = new RnaLeanSequenceValue3();
        super.writeReplaceAbstractLeanSequence(val);
        return val;
    }

}
