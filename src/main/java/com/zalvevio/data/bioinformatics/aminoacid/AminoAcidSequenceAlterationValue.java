package com.zalvevio.data.bioinformatics.aminoacid;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of AminoAcidSequenceAlteration: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AminoAcidSequenceAlterationValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int end;
    public int start;
}
