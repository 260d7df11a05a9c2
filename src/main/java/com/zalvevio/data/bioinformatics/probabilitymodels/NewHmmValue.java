package com.zalvevio.data.bioinformatics.probabilitymodels;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of Hmm: its writeReplace fills these fields and its restoreState reads them back.
 */
public class NewHmmValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int endState;
    public String name;
    public int startState;
    public Object[] states;
    public Object[] transitions;
}
