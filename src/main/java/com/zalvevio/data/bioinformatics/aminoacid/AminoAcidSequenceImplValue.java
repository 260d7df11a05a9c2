package com.zalvevio.data.bioinformatics.aminoacid;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of AminoAcidSequenceImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AminoAcidSequenceImplValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object[] annotations;
    public int offset;
    public String proteinId;
    public byte[] reference;
    public Region referenceRegion;
    public Object[] variations;
}
