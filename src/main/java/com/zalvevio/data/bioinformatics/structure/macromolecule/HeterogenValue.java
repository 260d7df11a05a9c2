package com.zalvevio.data.bioinformatics.structure.macromolecule;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of Heterogen: its writeReplace fills these fields and its restoreState reads them back.
 */
public class HeterogenValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object app;
    public String longname;
    public Object modification;
    public String shortName;
    public String synonyms;
}
