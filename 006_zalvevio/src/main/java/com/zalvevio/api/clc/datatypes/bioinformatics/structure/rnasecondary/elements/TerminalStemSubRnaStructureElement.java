/*
 * Substructure element for a stem closed by a hairpin, labelled "Stem with hairpin" with the
 * terminal stem icon; all its behaviour comes from SubRnaStructureElement.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

public final class TerminalStemSubRnaStructureElement extends SubRnaStructureElement {

    public TerminalStemSubRnaStructureElement(BasePairRnaStructureElement basePair) {
        super(basePair, "Stem with hairpin", "rna_structures/terminal_stem.png");
    }
}
