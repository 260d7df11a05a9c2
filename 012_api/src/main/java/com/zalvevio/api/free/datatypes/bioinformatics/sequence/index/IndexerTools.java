package com.zalvevio.api.free.datatypes.bioinformatics.sequence.index;

import com.zalvevio.api.base.util.iterator.MovableByteIterator;

public final class IndexerTools {


    private IndexerTools() {
        // Only static methods.
    }
    
    /**
     * Return the aligned symbols.
     * <p/>
     * The number of symbols will be {@code alignEnd - alignStart}. If one of the positions from the <code>alignStart</code> to
     * <code>alignEnd - 1</code> do not map to the sequence, the corresponding byte will be {@code -1}.
     */
    static public byte[] getAlignedSymbols(int alignStart, int alignEnd, MovableByteIterator symbols, BasicIndexer indexer) {
        // For example, alignStart 10 and alignEnd 14 give 4 bytes for positions 10 to 13. Equal
        // bounds give an empty array, and a reversed range throws NegativeArraySizeException.
        byte[] result = new byte[alignEnd - alignStart];
        for (int i = 0; i < result.length; i ++) {
            int seqPos = indexer.getSequencePosition(i + alignStart);
            // A negative result means the alignment position does not map to the sequence. It is
            // stored as -1 and the iterator is not moved.
            if (seqPos < 0) {
                result[i] = -1;
            } else {
                // Position the iterator at the sequence position and read the symbol there.
                symbols.moveTo(seqPos);
                result[i] = symbols.next();
            }
        }
        return result;
    }
}
