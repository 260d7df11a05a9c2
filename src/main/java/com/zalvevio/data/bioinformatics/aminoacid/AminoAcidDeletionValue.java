package com.zalvevio.data.bioinformatics.aminoacid;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of AminoAcidDeletion: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AminoAcidDeletionValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public byte[] deletedReferenceSymbols;
    public Object[] mappingInfo;
}
