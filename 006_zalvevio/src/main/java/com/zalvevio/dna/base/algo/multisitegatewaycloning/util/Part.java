package com.zalvevio.dna.base.algo.multisitegatewaycloning.util;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;

/**
 * A digested fragment, together with the vector it came from and whether it is the
 * reverse-complemented orientation.
 */
public class Part {

    public final NucleotideSequence piece;
    public final NucleotideSequence source;
    public final boolean reverseComplemented;

    private Part reverseComplement;

    public Part(NucleotideSequence piece, NucleotideSequence source, boolean reverseComplemented) {
        this.piece = piece;
        this.source = source;
        this.reverseComplemented = reverseComplemented;
    }

    /**
     * True when the other part is a different object from the same source with the opposite
     * orientation flag.
     */
    public boolean isReverseComplement(Part other) {
        return !equals(other) &&
                source.equals(other.source) &&
                reverseComplemented != other.reverseComplemented;
    }

    /**
     * Not set by the constructor, so it stays null until set here.
     */
    public void setReverseComplement(Part rc) {
        this.reverseComplement = rc;
    }

    public Part getReverseComplement() {
        return this.reverseComplement;
    }

}
