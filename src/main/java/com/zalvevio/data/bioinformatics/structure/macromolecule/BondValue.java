package com.zalvevio.data.bioinformatics.structure.macromolecule;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of Bond: its writeReplace fills these fields and its restoreState reads them back.
 */
public class BondValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object a1;
    public Object a2;
    public Object app;
    public int bondtype;
    public Object children;
    public Object description;
    public Object id;
    public Object type;
}
