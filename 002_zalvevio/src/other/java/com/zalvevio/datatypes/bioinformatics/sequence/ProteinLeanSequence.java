/*
 * A protein-alphabet lean sequence that mirrors the DNA lean type: constructors delegate to
 * AbstractLeanSequence, copies and subsequences come from private constructors that take this
 * instance as their source, and serialization writes the newest value format while restoring
 * either that one or two older ones. Both complement operations are refused, since a protein has
 * no complement.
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

final class ProteinLeanSequence extends AbstractLeanSequence implements Replaceable {
    private static final long serialVersionUID = -3804638256252944484L;
    private static final Alphabet ALPHABET = AlphabetTools.getProteinAlphabet();

    public ProteinLeanSequence(String id, byte[] data) {
        super(id, data);
    }

    public ProteinLeanSequence(String id, byte[] data, Map<Object, Object> attributes, List<Feature> features) {
        super(id, data, attributes, features);
    }

    /**
     * Passes the reversed flag false, so createObject yields a copy in the same orientation; no
     * constructor here ever passes true.
     */
    private ProteinLeanSequence(ProteinLeanSequence s) {
        super(s, false);
    }

    private ProteinLeanSequence(ProteinLeanSequence s, int from, int to) {
        super(s, from, to);
    }

    private ProteinLeanSequence(ProteinLeanSequence s, Region region) {
        super(s, region);
    }

    @Override
    public Alphabet getAlphabet() {
        return ALPHABET;
    }

    @Override
    public LeanSequence createObject() {
        return new ProteinLeanSequence(this);
    }

    @Override
    public LeanSequence createReverseComplement() {
        // Both the copying and the in-place complement throw UnsupportedOperationException, so any
        // caller that complements sequences generically fails here for proteins.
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

    /**
     * Empty instance for restoreState to fill.
     */
    public ProteinLeanSequence() {
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        // Checked newest first; any other object is cast to ProteinLeanSequenceValue, so a foreign
        // type fails with ClassCastException.
        if (state instanceof ProteinLeanSequenceValue3) {
            super.restoreStateAbstractLeanSequence((ProteinLeanSequenceValue3)state);
        } else if (state instanceof ProteinLeanSequenceValue2) {
            super.restoreStateAbstractLeanSequence((ProteinLeanSequenceValue2)state);
        } else {
            super.restoreStateAbstractLeanSequence((ProteinLeanSequenceValue)state);
        }
    }

    public Object writeReplace() throws ObjectStreamException {
        // Always writes the newest format, which the superclass fills from this instance.
        ProteinLeanSequenceValue3 toret = new ProteinLeanSequenceValue3();
        super.writeReplaceAbstractLeanSequence(toret);
        return toret;
    }
}
