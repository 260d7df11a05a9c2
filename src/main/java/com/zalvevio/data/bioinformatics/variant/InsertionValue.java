package com.zalvevio.data.bioinformatics.variant;

/**
 * Saved state of Insertion: its writeReplace fills these fields and its restoreState reads them back.
 */
public class InsertionValue extends SequenceAlterationValue {

    private static final long serialVersionUID = 1L;

    public byte[] insertedSymbols;
    public byte[] referenceSymbols;
}
