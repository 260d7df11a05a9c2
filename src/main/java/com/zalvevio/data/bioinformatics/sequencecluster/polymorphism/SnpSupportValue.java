package com.zalvevio.data.bioinformatics.sequencecluster.polymorphism;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SnpSupport: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SnpSupportValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int[] childIndices;
    public int[] matchIndices;
    public byte[] qualityScores;
    public byte[] readValues;
    public boolean[] reverseStatuses;
}
