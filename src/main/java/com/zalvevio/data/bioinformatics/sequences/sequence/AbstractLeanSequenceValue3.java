package com.zalvevio.data.bioinformatics.sequences.sequence;

import com.zalvevio.data.AbstractValue;

/**
 * Base of the saved states of several object types: their writeReplace fills these fields and their restoreState reads them back.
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
