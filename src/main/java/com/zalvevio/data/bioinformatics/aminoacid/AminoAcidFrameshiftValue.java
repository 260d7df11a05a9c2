package com.zalvevio.data.bioinformatics.aminoacid;

/**
 * Saved state of AminoAcidFrameshift: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AminoAcidFrameshiftValue extends AminoAcidSequenceAlterationValue {

    private static final long serialVersionUID = 1L;

    public byte[] dnaFirstCodonAfter;
    public byte firstSymbolAfter;
    public byte lastReferenceSymbolBefore;
    public Object[] mappingInfo;
    public Integer positionOfNewStop;
}
