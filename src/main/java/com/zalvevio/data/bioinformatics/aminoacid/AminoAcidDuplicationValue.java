package com.zalvevio.data.bioinformatics.aminoacid;

/**
 * Saved state of AminoAcidDuplication: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AminoAcidDuplicationValue extends AminoAcidSequenceAlterationValue {

    private static final long serialVersionUID = 1L;

    public byte[] duplicatedDnaSymbols;
    public byte[] duplicatedSymbols;
    public Object[] mappingInfo;
    public int repeatCount;
}
