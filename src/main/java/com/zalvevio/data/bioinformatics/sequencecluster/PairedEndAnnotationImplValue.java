package com.zalvevio.data.bioinformatics.sequencecluster;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of PairedEndAnnotationImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PairedEndAnnotationImplValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int distance;
    public int mainStart;
    public int matchCount;
    public int referenceNr;
    public boolean reversed;
    public String sequenceId;
}
