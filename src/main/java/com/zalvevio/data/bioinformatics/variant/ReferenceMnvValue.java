package com.zalvevio.data.bioinformatics.variant;

/**
 * Saved state of ReferenceMnv: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ReferenceMnvValue extends SequenceAlterationValue {

    private static final long serialVersionUID = 1L;

    public byte[] referenceSymbols;
}
