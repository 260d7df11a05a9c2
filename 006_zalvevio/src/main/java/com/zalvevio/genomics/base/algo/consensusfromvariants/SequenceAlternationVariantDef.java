/*
 * Adapts a SequenceAlteration to VariantDef by taking its start, end and alternative symbols from
 * the alteration, and stores a frequency supplied alongside it.
 */
package com.zalvevio.genomics.base.algo.consensusfromvariants;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;

class SequenceAlternationVariantDef extends VariantDef {

    private static final long serialVersionUID = 1;
    private final SequenceAlteration alteration;
    /**
     * VariantDefCluster compares this value to choose one variant when a cluster contains indels.
     */
    private final double frequency;

    public SequenceAlternationVariantDef(SequenceAlteration alteration, double frequency) {
        this.alteration = alteration;
        this.frequency = frequency;
    }

    public int getMainStartPosition() {
        return this.alteration.getStart();
    }

    public int getMainEndPosition() {
        return this.alteration.getEnd();
    }

    public byte[] getVariantSymbols() {
        return this.alteration.getAlternativeSymbols();
    }

    public double getFrequency() {
        return frequency;
    }
}
