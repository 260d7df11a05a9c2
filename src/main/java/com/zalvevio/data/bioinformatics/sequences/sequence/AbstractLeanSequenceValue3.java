package com.zalvevio.data.bioinformatics.sequences.sequence;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of AbstractLeanSequence: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AbstractLeanSequenceValue3 extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object[] annotations;
    public Object[] features;
    public byte[] idPrefix;
    public String idSuffix;
    public byte[] name;
    public byte[] symbols;
}
