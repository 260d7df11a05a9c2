/*
 * Tells whether an inserted or deleted residue sits beside an identical residue in the sequence.
 * It first checks a window of residues before the position and, only if that fails, a window after
 * it.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

public class HomopolymerDetector {
    private final SymbolSource symbolSource;
    private BulkByteIterator residueIterator;
    private final byte[] deleteResidues = new byte[HomopolymerDetectorTools.HOMOPOLYMER_DELETION_LENGTH];
    private final byte[] insertResidues = new byte[HomopolymerDetectorTools.HOMOPOLYMER_INSERTION_LENGTH];

    public HomopolymerDetector(SymbolSource symbolSource) {
        this.symbolSource = symbolSource;
    }

    /**
     * Synchronized because the lazily created iterator and both buffers are reused across calls.
     * Example: a deletion at 10 checks residue 9, then 11, skipping the deleted residue; an
     * insertion at 10 checks residue 9, then 10.
     */
    public synchronized boolean isHomopolymer(byte residue, int position, boolean insertion) {
        if (residueIterator == null)
            residueIterator = symbolSource.getResidueIterator();
        if (HomopolymerDetectorTools.isHomopolymerBefore(residueIterator, residue, position, insertion? insertResidues:deleteResidues)) {
            return true;
        } else {
            // for a deletion the residues after the deleted position are checked
            return HomopolymerDetectorTools.isHomopolymerAfter(residueIterator, residue, insertion?position:(position+1), insertion? insertResidues:deleteResidues);
        }
    }
}
