package com.zalvevio.data.bioinformatics.sequences.searchforpatterns;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SequenceWrapper: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SequenceWrapperValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public double accuracy;
    public int endPos;
    public boolean isReverse;
    public String matchString;
    public String sequenceId;
    public String sequenceName;
    public int startPos;
}
