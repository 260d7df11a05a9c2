package com.zalvevio.data.bioinformatics.blast;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of BlastHsp: its writeReplace fills these fields and its restoreState reads them back.
 */
public class BlastHspValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int alignLen;
    public double bitScore;
    public int density;
    public double evalue;
    public int gaps;
    public int hitFrame;
    public int hitFrom;
    public int hitTo;
    public String hseq;
    public int identity;
    public String midline;
    public int num;
    public int patternFrom;
    public int patternTo;
    public int positive;
    public String qseq;
    public int queryFrame;
    public int queryFrom;
    public int queryTo;
    public double score;
}
