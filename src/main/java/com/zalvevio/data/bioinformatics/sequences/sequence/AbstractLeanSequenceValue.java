package com.zalvevio.data.bioinformatics.sequences.sequence;

import com.zalvevio.data.AbstractValue;

/**
 * Base of the saved states of several object types: their writeReplace fills these fields and their restoreState reads them back.
 */
public class AbstractLeanSequenceValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object annotations;
    public Object features;
    public Object idPrefix;
    public Object idSuffix;
    public Object name;
    public byte[] symbols;
}
