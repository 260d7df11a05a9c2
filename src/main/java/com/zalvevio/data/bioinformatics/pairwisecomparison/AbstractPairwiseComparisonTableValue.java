package com.zalvevio.data.bioinformatics.pairwisecomparison;

import com.zalvevio.data.AbstractValue;

/**
 * Base of the saved states of several object types: their writeReplace fills these fields and their restoreState reads them back.
 */
public class AbstractPairwiseComparisonTableValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String description;
    public boolean isSymmetric;
    public double maximumMagnitude;
    public double minimumMagnitude;
    public String name;
    public int size;
}
