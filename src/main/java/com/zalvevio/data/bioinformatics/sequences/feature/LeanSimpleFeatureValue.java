package com.zalvevio.data.bioinformatics.sequences.feature;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of Feature: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LeanSimpleFeatureValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object[] annotations;
    public int end;
    public long id;
    public String name;
    public int start;
    public byte strand;
    public String type;
}
