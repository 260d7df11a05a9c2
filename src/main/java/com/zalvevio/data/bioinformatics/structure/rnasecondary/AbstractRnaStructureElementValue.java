package com.zalvevio.data.bioinformatics.structure.rnasecondary;

import com.zalvevio.data.AbstractValue;

/**
 * Base of the saved states of several object types: their writeReplace fills these fields and their restoreState reads them back.
 */
public class AbstractRnaStructureElementValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int energyContribution;
    public int[] positions;
    public double probability;
}
