/*
 * Builds sequence objects for the smoke tests from residue strings, using the default DNA or
 * protein alphabet and the sequence factory from FactoryManager. Both methods convert the residues
 * to bytes with AlphabetTools, create the sequence with the alphabet's type, and raise its usage
 * count once before returning it.
 */
package com.zalvevio.smoketest;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

public class TestSequences {
    /**
     * Creates a sequence using the default DNA alphabet.
     */
    public static Sequence createDnaSequence(String name, String residues) {
        Alphabet alphabet = AlphabetTools.getDnaAlphabet();
        // The same alphabet drives both the byte conversion and the type given to the factory, so
        // the bytes and the declared type agree.
        byte[] bytes = AlphabetTools.convertToBytes(residues, alphabet);
        Sequence s = FactoryManager.getInstance().getSequenceFactory().createSequence(name, bytes, alphabet.getType());
        // The caller receives a sequence whose usage count is already raised once.
        s.increaseUsage();
        return s;
    }

    /**
     * Creates a sequence using the default protein alphabet.
     */
    public static Sequence createProteinSequence(String name, String residues) {
        Alphabet alphabet = AlphabetTools.getProteinAlphabet();
        byte[] bytes = AlphabetTools.convertToBytes(residues, alphabet);
        Sequence s = FactoryManager.getInstance().getSequenceFactory().createSequence(name, bytes, alphabet.getType());
        // The protein path matches the DNA one step for step; only the alphabet differs.
        s.increaseUsage();
        return s;
    }
}
