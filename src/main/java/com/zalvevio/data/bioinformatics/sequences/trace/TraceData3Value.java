package com.zalvevio.data.bioinformatics.sequences.trace;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of TraceDataImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class TraceData3Value extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String comments;
    public short[][] data;
    public Boolean isComplemented;
    public boolean isReverse;
    public int maxSample;
    public int minSample;
    public int[] peaks;
    public int samples;
    public String sequence;
    public int type;
}
