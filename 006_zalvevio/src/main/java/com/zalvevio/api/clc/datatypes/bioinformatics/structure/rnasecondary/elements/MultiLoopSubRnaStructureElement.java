package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

/**
 * The purpose of this class is to provide a sub {@link RnaStructureElement} with an appropriate button text etc.
 * 
 */
public final class MultiLoopSubRnaStructureElement extends SubRnaStructureElement {
    /**
     * Wraps the base pair with the "Multi loop" label and its icon path.
     */
    public MultiLoopSubRnaStructureElement(BasePairRnaStructureElement basePair) {
        super(basePair, "Multi loop", "rna_structures/multiloop_structure.png");
    }
}
