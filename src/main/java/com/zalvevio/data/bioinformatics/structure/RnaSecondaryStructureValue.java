package com.zalvevio.data.bioinformatics.structure;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of RnaSecondaryStructure: its writeReplace fills these fields and its restoreState reads them back.
 */
public class RnaSecondaryStructureValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String brackets;
    public String comments;
    public String noBase;
    public int nrOfPairs;
    public int nussinovScore;
    public boolean pseudoKnots;
    public String sequence;
}
