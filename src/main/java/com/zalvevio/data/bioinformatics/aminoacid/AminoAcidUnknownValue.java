package com.zalvevio.data.bioinformatics.aminoacid;

/**
 * Saved state of AminoAcidUnknown: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AminoAcidUnknownValue extends AminoAcidSequenceAlterationValue {

    private static final long serialVersionUID = 1L;

    public byte[] alternativeSymbols;
    public byte[] referenceSymbols;
}
