package com.zalvevio.data.bioinformatics.structure.rnasecondary;

/**
 * Saved state of BasePairRnaStructureElement: its writeReplace fills these fields and its restoreState reads them back.
 */
public class BasePairRnaStructureElementValue extends AbstractRnaStructureElementValue {

    private static final long serialVersionUID = 1L;

    public int energyOfStructureClosedByBasePair;
}
