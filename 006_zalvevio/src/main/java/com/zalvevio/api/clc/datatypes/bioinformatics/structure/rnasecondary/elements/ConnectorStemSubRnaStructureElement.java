/*
 * Wraps one base pair as a sub-structure element with the fixed label "Stem with bifurcation" and
 * the connector-stem icon.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

public final class ConnectorStemSubRnaStructureElement extends SubRnaStructureElement {

    public ConnectorStemSubRnaStructureElement(BasePairRnaStructureElement basePair) {
        super(basePair, "Stem with bifurcation", "rna_structures/connector_stem.png");
    }
}
