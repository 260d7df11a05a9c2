package com.zalvevio.data.bioinformatics.variant;

/**
 * Saved state of Deletion: its writeReplace fills these fields and its restoreState reads them back.
 */
public class DeletionValue extends SequenceAlterationValue {

    private static final long serialVersionUID = 1L;

    public int deletionLength;
    public byte[] referenceSymbols;
}
