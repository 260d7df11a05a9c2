package com.zalvevio.data.bioinformatics.aminoacid;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of NucleotideMappingInfo: its writeReplace fills these fields and its restoreState reads them back.
 */
public class NucleotideMappingInfoValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int end;
    public int start;
    public int variantLength;
}
