package com.zalvevio.data.bioinformatics.probabilitymodels;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of CompoundModel: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CompoundModelValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public boolean allNull;
    public Object[] models;
    public String name;
}
