package com.zalvevio.data.bioinformatics.variant;

/**
 * Saved state of Snv: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SnvValue extends SequenceAlterationValue {

    private static final long serialVersionUID = 1L;

    public byte alternativeSymbol;
    public byte referenceSymbol;
}
