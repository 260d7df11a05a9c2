package com.zalvevio.data.bioinformatics.sequences.trace;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of OldTraceData: its writeReplace fills these fields and its restoreState reads them back.
 */
public class TraceDataValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String comments;
    public byte[] confidence;
    public boolean confidencePresent;
    public short[][] data;
    public boolean isReverse;
    public int maxConfidence;
    public int maxSample;
    public int minSample;
    public int[] peaks;
    public int samples;
    public String sequence;
    public int trimEnd;
    public int trimStart;
    public int type;
}
