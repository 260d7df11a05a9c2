package com.zalvevio.data.bioinformatics.structure.macromolecule;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of Residue: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ResidueValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object app;
    public Object c;
    public Object modification;
}
