package com.zalvevio.data.bioinformatics.probabilitymodels;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of Grammar: its writeReplace fills these fields and its restoreState reads them back.
 */
public class GrammarValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String name;
    public Object[] nonTerminals;
    public Object[] productionRules;
}
