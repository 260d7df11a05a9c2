package com.zalvevio.data.bioinformatics.blast;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of BlastParameters: its writeReplace fills these fields and its restoreState reads them back.
 */
public class BlastParametersValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String entrezQuery;
    public double expect;
    public String filter;
    public int gapExtend;
    public int gapOpen;
    public double include;
    public String matrix;
    public String pattern;
    public int scMatch;
    public int scMismatch;
}
