/*
 * A DNA-alphabet lean sequence: every public constructor hands its identifier, bytes, attributes
 * and features straight to AbstractLeanSequence, and each derived form (copy, subsequence, reverse
 * complement) is built through a private constructor that takes this instance as its source. An
 * RNA lean sequence converts into this type, and toRna converts back. For serialization,
 * writeReplace always emits the newest value format, while restoreState accepts that format and
 * two older ones.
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

final class DnaLeanSequence extends AbstractLeanSequence implements Replaceable {
    private static final long serialVersionUID = -3804638256252944484L;
    /**
     * Resolved once when the class loads and shared by all instances.
     */
    private static final Alphabet ALPHABET = AlphabetTools.getDnaAlphabet();

    public DnaLeanSequence(String id, byte[] data) {
        super(id, data);
    }

    public DnaLeanSequence(String id, byte[] data, Map<Object, Object> attributes, List<Feature> features) {
        super(id, data, attributes, features);
    }

    /**
     * Converts an RNA lean sequence with the reversed flag false, so its orientation is kept.
     */
    DnaLeanSequence(RnaLeanSequence s) {
        super(s, false);
    }

    private DnaLeanSequence(DnaLeanSequence s, boolean reversed) {
        super(s, reversed);
    }

    private DnaLeanSequence(DnaLeanSequence s, int from, int to) {
        super(s, from, to);
    }

    private DnaLeanSequence(DnaLeanSequence s, Region region) {
        super(s, region);
    }

    @Override
    public Alphabet getAlphabet() {
        return ALPHABET;
    }

    @Override
    public LeanSequence createObject() {
        // Uses the same source constructor as createReverseComplement, but with the flag false,
        // which gives a plain copy.
        return new DnaLeanSequence(this, false);
    }

    @Override
    public LeanSequence createSubsequence(int from, int to) {
        return new DnaLeanSequence(this, from, to);
    }

    @Override
    public LeanSequence createSubsequence(Region region) {
        return new DnaLeanSequence(this, region);
    }

    @Override
    public LeanSequence createReverseComplement() {
        return new DnaLeanSequence(this, true);
    }

    public RnaLeanSequence toRna() {
        return new RnaLeanSequence(this);
    }

    /**
     * Public no-argument constructor for an empty instance that restoreState then fills.
     */
    public DnaLeanSequence() {
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        // The newest format is tested first; any state that is neither Value3 nor Value2 is cast
        // to DnaLeanSequenceValue, so an object of another type ends in ClassCastException.
        if (state instanceof DnaLeanSequenceValue3) {
            super.restoreStateAbstractLeanSequence((DnaLeanSequenceValue3)state);
        } else if (state instanceof DnaLeanSequenceValue2) {
            super.restoreStateAbstractLeanSequence((DnaLeanSequenceValue2)state);
        } else {
            super.restoreStateAbstractLeanSequence((DnaLeanSequenceValue)state);
        }
    }

    /**
     * Always writes the newest format, which the superclass fills from this instance.
     */
    public Object writeReplace() throws ObjectStreamException {
        DnaLeanSequenceValue3 ret = new DnaLeanSequenceValue3();
        super.writeReplaceAbstractLeanSequence(ret);
        return ret;
    }
}
