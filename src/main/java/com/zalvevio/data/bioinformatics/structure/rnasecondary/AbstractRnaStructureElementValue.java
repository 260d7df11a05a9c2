package com.zalvevio.data.bioinformatics.structure.rnasecondary;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of AbstractRnaStructureElement: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AbstractRnaStructureElementValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int energyContribution;
    public int[] positions;
    public double probability;
}
