package com.zalvevio.data.bioinformatics.structure.rnasecondary;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of DummyEnergyRnaStructureElement: its writeReplace fills these fields and its restoreState reads them back.
 */
public class DummyEnergyRnaStructureElementValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int energy;
}
