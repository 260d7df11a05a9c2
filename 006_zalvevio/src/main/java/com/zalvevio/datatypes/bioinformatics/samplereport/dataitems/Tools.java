/*
 * Provides shared DNA alphabet constants and a helper that merges long arrays into one
 * FrequencyDistribution, with each element keyed by its position in its array.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

public class Tools {
    public static final Alphabet DNA_ALPHABET = AlphabetTools.getDnaAlphabet();
    public static final byte DNA_ALPHABET_SIZE = DNA_ALPHABET.size();
    /**
     * The symbol indices of the four bases in DNA_ALPHABET, looked up once when the class loads.
     */
    public static final byte DNA_BASE_A = DNA_ALPHABET.getSymbolIndex('A');
    public static final byte DNA_BASE_C = DNA_ALPHABET.getSymbolIndex('C');
    public static final byte DNA_BASE_G = DNA_ALPHABET.getSymbolIndex('G');
    public static final byte DNA_BASE_T = DNA_ALPHABET.getSymbolIndex('T');

    public static FrequencyDistribution getFrequencyDistribution(long[]... longArrays) {
        FrequencyDistribution freqDist = new FrequencyDistribution();
        // For example, the arrays {1,2} and {3} call add(0,1), add(1,2) and then add(0,3); with no
        // arrays, an empty distribution is returned.
        for (long[] longArr : longArrays) {
            for (int i = 0; i < longArr.length; i++) {
                freqDist.add(i, longArr[i]);
            }
        }
        return freqDist;
    }
}
