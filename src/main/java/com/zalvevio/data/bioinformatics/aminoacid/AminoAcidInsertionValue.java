package com.zalvevio.data.bioinformatics.aminoacid;

/**
 * Saved state of AminoAcidInsertion: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AminoAcidInsertionValue extends AminoAcidSequenceAlterationValue {

    private static final long serialVersionUID = 1L;

    public byte firstReferenceSymbolAfterInsertion;
    public byte[] insertedDnaSymbols;
    public byte[] insertedSymbols;
    public byte lastReferenceSymbolBeforeInsertion;
    public Object[] mappingInfo;
}
