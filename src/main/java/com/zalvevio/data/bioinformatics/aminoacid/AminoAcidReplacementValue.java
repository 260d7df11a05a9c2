package com.zalvevio.data.bioinformatics.aminoacid;

/**
 * Saved state of AminoAcidReplacement: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AminoAcidReplacementValue extends AminoAcidSequenceAlterationValue {

    private static final long serialVersionUID = 1L;

    public byte[] alternativeSymbols;
    public byte[] dnaAlternativeSymbols;
    public Object[] mappingInfo;
    public byte[] referenceSymbols;
}
