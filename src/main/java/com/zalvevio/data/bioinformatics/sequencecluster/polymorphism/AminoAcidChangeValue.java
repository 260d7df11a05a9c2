package com.zalvevio.data.bioinformatics.sequencecluster.polymorphism;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of AminoAcidChange: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AminoAcidChangeValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public byte[] aaNew;
    public byte[] aaOld;
    public int aaPos;
    public String indel;
    public int orf;
}
