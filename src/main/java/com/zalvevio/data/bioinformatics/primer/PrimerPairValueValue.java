package com.zalvevio.data.bioinformatics.primer;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of PrimerPairValue: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PrimerPairValueValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int i;
    public int j;
    public int pa;
    public String paAlign;
    public int pea;
}
