package com.zalvevio.data.bioinformatics.gel;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of GelBand: its writeReplace fills these fields and its restoreState reads them back.
 */
public class GelBandValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public double mass;
    public double molecularWeight;
    public String seqName;
}
