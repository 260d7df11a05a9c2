package com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol;

import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

public interface SymbolSource extends Named {

    /**
     * Get the symbol length.
     * @return the length
     */
    int getLength();

    /**
     * Is the topology linear?
     * @return {@code true} if it is linear, {@code false} otherwise
     */
    boolean isLinear();

    /**
     * Get the alphabet used for this symbol source.
     * @return the alphabet
     */
    Alphabet getAlphabet();

    /**
     * Get a symbol iterator for the whole sequence.
     * @return the iterator
     */
    BulkByteIterator getSymbolIterator();
    /**
     * Get a symbol iterator ranged to a subsequence.
     * @param start the start position
     * @param end the end position
     * @return the iterator
     */

    BulkByteIterator getSymbolIterator(int start, int end);
    /**
     * Get a residue iterator for the whole sequence. A residue iterator
     * iterates only over deterministic residues which is the same as 
     * saying that parsing is different than with a symbol iterator.
     * @return the iterator
     */
    BulkByteIterator getResidueIterator();

    /**
     * Get a residue iterator ranged to a subsequence.
     * @param start the start position
     * @param end the end position
     * @return the iterator
     * @see #getResidueIterator() 
     */
    BulkByteIterator getResidueIterator(int start, int end);
}
