package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcontext;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

/**
* A Matcher determines if a methylation-context is found at a given position of the main-symbol (C).
*
* For any methylation-context there is a forward and a reverse-matcher.
*
* Ambiguous symbols outside the DNA alphabet proper (e.g. 'X') are never matched.
*/
public interface Matcher {
    
    /**
     * All matchers compare residue indices from this alphabet, not characters.
     */
    Alphabet DNA = AlphabetTools.getDnaAlphabet();

    /**
     * The isMatch implementations never check from and to themselves. Callers must check canMatch
     * first, or a context offset can index outside the sequence.
     */
    byte DNA_C = DNA.getResidueIndex('C');
    byte DNA_G = DNA.getResidueIndex('G');
    byte DNA_Y = DNA.getResidueIndex('Y');
    byte DNA_H = DNA.getResidueIndex('H');


    /**
     * the length of the match (includes the main-symbol)
     *
     * @return
     */
    int getLength();

    /**
     * Whether the main-symbol and all context-symbols lie within [from;to)
     *
     * @param position
     * @param from
     * @param to
     * @return
     */
    boolean canMatch(int position, int from, int to);

    /**
     * Check if the matcher matches at the given position in the main sequence
     * @param position
     * @param mainSymbols
     * @param from
     * @param to
     */
    boolean isMatch(int position, MainSymbolAccessible mainSymbols, int from, int to);

    /**
     * Check if the matcher matches at the given position in the read
     * @param position
     * @param buffer
     * @param from
     * @param to
     */
    boolean isMatch(int position, byte[] buffer, int from, int to);

    /**
     * Whether the read still has the main-symbol at the given position
     * @param position
     * @param read
     * @return
     */
    boolean isMethylated(int position, byte[] read);

}
