package com.zalvevio.data.bioinformatics.aminoacid;

/**
 * Saved state of AminoAcidDeletion: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AminoAcidDeletionValue extends AminoAcidSequenceAlterationValue {

    private static final long serialVersionUID = 1L;

    public byte[] deletedReferenceSymbols;
    public Object[] mappingInfo;
}
