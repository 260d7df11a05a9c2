package com.zalvevio.data.bioinformatics.variant;

/**
 * Saved state of ReferenceSnv: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ReferenceSnvValue extends SequenceAlterationValue {

    private static final long serialVersionUID = 1L;

    public byte referenceSymbol;
}
