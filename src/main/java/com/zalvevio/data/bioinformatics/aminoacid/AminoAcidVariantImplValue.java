package com.zalvevio.data.bioinformatics.aminoacid;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequenceAlteration;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of AminoAcidVariantImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AminoAcidVariantImplValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object[] annotations;
    public String proteinId;
    public AminoAcidSequenceAlteration sequenceAlteration;
}
