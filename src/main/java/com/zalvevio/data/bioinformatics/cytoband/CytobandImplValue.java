package com.zalvevio.data.bioinformatics.cytoband;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of CytobandImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CytobandImplValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int end;
    public String gieStain;
    public String name;
    public int start;
}
