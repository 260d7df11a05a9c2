package com.zalvevio.data.bioinformatics.sequences.colorspace;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of ColorSpaceEncodingTools: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ColorSpaceEncodingValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int[] exceptions;
    public int length;
    public byte referenceSymbol;
    public boolean reversed;
}
