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
 * Lean RNA sequence over the RNA alphabet. Copies, reverse complements and subsequences are each a
 * new RnaLeanSequence.
 */
final class RnaLeanSequence extends AbstractLeanSequence implements Replaceable {

    private static final long serialVersionUID = -3804638256252944484L;

    /**
     * Shared by all instances, so getAlphabet always returns this one object.
     */
    private static final Alphabet ALPHABET = AlphabetTools.getRnaAlphabet();

    /**
     * Initializes a newly created <code>RnaLeanSequence</code> object.
     *
     * @param name Sequence name
     * @param temp Sequence symbols
     */
    public RnaLeanSequence(String name, byte[] temp) {
        super(name, temp);
    }

    /**
     * Initializes a newly created <code>RnaLeanSequence</code> object.
     *
     * @param name Sequence name
     * @param temp Sequence symbols
     * @param properties
     * @param features
     */
    public RnaLeanSequence(String name, byte[] temp, Map<Object, Object> properties, List<Feature> features) {
        super(name, temp, properties, features);
    }

    /**
     * Initializes a newly created <code>RnaLeanSequence</code> object.
     *
     * @param sequence Basis for copy.
     * @param reverseComplement Whether or not to reverse complement this sequence.
     */
    private RnaLeanSequence(RnaLeanSequence sequence, boolean reverseComplement) {
        super(sequence, reverseComplement);
    } // constructor

    /**
     * Initializes a newly created <code>RnaLeanSequence</code> object.
     *
     * @param sequence Basis for copy.
     * @param start Offset where to start including symbols based on offset in sequence
     * @param end Offset where to end including symbols based on offset in sequence
     */
    private RnaLeanSequence(RnaLeanSequence sequence, int start, int end) {
        super(sequence, start, end);
    } // constructor

    /**
     * Initializes a newly created <code>RnaLeanSequence</code> object.
     *
     * @param sequence Basis for copy.
     * @param region Region including symbols from sequence.
     */
    private RnaLeanSequence(RnaLeanSequence sequence, Region region) {
        super(sequence, region);
    } // constructor

    /**
     * Initializes a newly created <code>RnaLeanSequence</code> object.
     *
     * @param sequence Basis for copy.
     */
    RnaLeanSequence(DnaLeanSequence sequence) {
        // Builds RNA from a DNA lean sequence without reverse complementing it.
        super(sequence, false);
    } // constructor

    @Override
    public Alphabet getAlphabet() {
        return ALPHABET;
    } // getAlphabet

    @Override
    public LeanSequence createObject() {
        return new RnaLeanSequence(this, false);
    } // createObject

    @Override
    public LeanSequence createReverseComplement() {
        return new RnaLeanSequence(this, true);
    } // createReverseComplement

    @Override
    public LeanSequence createSubsequence(int start, int end) {
        return new RnaLeanSequence(this, start, end);
    } // createSubsequence

    @Override
    public LeanSequence createSubsequence(Region region) {
        return new RnaLeanSequence(this, region);
    } // createSubsequence

    /**
     * Goes the opposite way to the constructor that takes a DnaLeanSequence.
     */
    public DnaLeanSequence toDna() {
        return new DnaLeanSequence(this);
    }

    /**
     * Constructor needed for persistence
     *
     */
    public RnaLeanSequence() {
    }

    // High level serialization
    @Override
    public void restoreState(Object state) throws ObjectStreamException {

        // Newer forms are checked first. A state that is neither version 3 nor version 2 is cast
        // to the oldest value type, so an unrelated object throws ClassCastException.
        if (state instanceof RnaLeanSequenceValue3) {
            RnaLeanSequenceValue3 rnaSequence = (RnaLeanSequenceValue3)state;
            super.restoreStateAbstractLeanSequence(rnaSequence);
            return;
        } else if (state instanceof RnaLeanSequenceValue2) {
            RnaLeanSequenceValue2 rnaSequence = (RnaLeanSequenceValue2)state;
            super.restoreStateAbstractLeanSequence(rnaSequence);
            return;
        }
        RnaLeanSequenceValue rnaSequence = (RnaLeanSequenceValue)state;
        super.restoreStateAbstractLeanSequence(rnaSequence);
    } // restoreState

    public Object writeReplace() throws ObjectStreamException {
        // Always written as version 3, whatever form it was read from. Versions 2 and 1 are only
        // read.
        RnaLeanSequenceValue3 rnaSequence = new RnaLeanSequenceValue3();
        super.writeReplaceAbstractLeanSequence(rnaSequence);
        return rnaSequence;
    } // writeReplace

}
