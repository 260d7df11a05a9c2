/*
 * Declares a strand-aware pattern over DNA symbols. Implementations report the pattern's width and
 * whether its offsets fit in a window, and they test for a match at a position against a symbol
 * source, a raw byte range, or an exact byte.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

public interface ContextPattern
{
    /**
     * The DNA-alphabet
     */
    Alphabet alphabet = AlphabetTools.getDnaAlphabet();
    /**
     * Interface fields are implicitly static and final, so these indices are looked up once in the
     * shared DNA alphabet and used by every implementation.
     */
    byte cSymbol = alphabet.getSymbolIndex('C');
    byte gSymbol = alphabet.getSymbolIndex('G');
    byte ySymbol = alphabet.getSymbolIndex('Y');
    byte hSymbol = alphabet.getSymbolIndex('H');

    int width();

    boolean containsOffset(int offset, int start, int stop);

    boolean matchesAt(int position, SymbolSource2 source, int srcstart, int srcend);

    boolean matchesBytes(int position, byte[] rawdata, int datastart, int dataend);

    boolean matchesExact(int position, byte[] rawdata);
}
