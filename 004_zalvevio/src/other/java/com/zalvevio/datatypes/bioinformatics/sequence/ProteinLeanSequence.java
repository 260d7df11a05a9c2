/*
 * Represents a protein sequence in the lean form, with its alphabet fixed to the shared protein
 * alphabet. Copies and subsequences are built through private constructors that pass the work to
 * AbstractLeanSequence. Reverse complement operations always throw UnsupportedOperationException.
 * For serialization, writeReplace always produces a ProteinLeanSequenceValue3, while restoreState
 * also reads the two older value classes.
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

@SuppressWarnings("serial")
final class ProteinLeanSequence extends AbstractLeanSequence implements Replaceable {


    public ProteinLeanSequence(String name, byte[] symbols) {
        super(name,symbols);
    }

    public ProteinLeanSequence(String name, byte[] symbols, Map<Object,Object> annotations, List<Feature> features) {
        super(name, symbols, annotations, features);
    }

    private ProteinLeanSequence(ProteinLeanSequence sequence) {
        super(sequence, false);
    }

    private ProteinLeanSequence(ProteinLeanSequence sequence, int from, int to) {
        super(sequence, from, to);
    }

    private ProteinLeanSequence(ProteinLeanSequence sequence, Region region) {
        super(sequence, region);
    }

    @Override
    public Alphabet getAlphabet() {
        return ALPHABET;
    }

    /**
     * The alphabet is fetched once, when the class is initialised, and is shared by every
     * instance.
     */
    private static final Alphabet ALPHABET = AlphabetTools.getProteinAlphabet();

    @Override
    public LeanSequence createObject() {
        return new ProteinLeanSequence(this);
    }

    @Override
    public LeanSequence createReverseComplement() {
        // Proteins have no complement, so both complement operations throw instead of returning a
        // sequence.
        throw new UnsupportedOperationException("Cannot complement a protein sequence");
    }

    @Override
    public void reverseComplement() {
        throw new UnsupportedOperationException("Cannot complement a protein sequence");
    }

    @Override
    public LeanSequence createSubsequence(int from, int to) {
        return new ProteinLeanSequence(this, from, to);
    }

    @Override
    public LeanSequence createSubsequence(Region region) {
        return new ProteinLeanSequence(this, region);
    }

    public ProteinLeanSequence() {
        super();
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        // The newest value class is checked first; any state that is neither version 3 nor version
        // 2 is cast to ProteinLeanSequenceValue, and that cast throws ClassCastException for any
        // other type.
        if (state instanceof ProteinLeanSequenceValue3) {
            super.restoreStateAbstractLeanSequence((ProteinLeanSequenceValue3) state);
        }
        else if (state instanceof ProteinLeanSequenceValue2) {
            super.restoreStateAbstractLeanSequence((ProteinLeanSequenceValue2) state);
        }
        else {            
            super.restoreStateAbstractLeanSequence((ProteinLeanSequenceValue) state);
        }
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // The current version 3 format is always written, whichever version the object was
        // restored from.
        ProteinLeanSequenceValue3 plsv = new ProteinLeanSequenceValue3();
        super.writeReplaceAbstractLeanSequence(plsv);
        return plsv;
    }

    private static final long serialVersionUID = -3804638256252944484L;
}
