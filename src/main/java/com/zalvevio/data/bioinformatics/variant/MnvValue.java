package com.zalvevio.data.bioinformatics.variant;

/**
 * Saved state of Mnv: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MnvValue extends SequenceAlterationValue {

    private static final long serialVersionUID = 1L;

    public byte[] alternativeSymbols;
    public byte[] referenceSymbols;
}
