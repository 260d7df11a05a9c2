package com.zalvevio.data.bioinformatics.structure.macromolecule;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of Residue: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ResidueValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object altLocations;
    public Object app;
    public Object c;
    public Object description;
    public Object id;
    public Object insertioncode;
    public Object linkages;
    public Object models_children;
    public Object modification;
    public Object seqNum;
    public Object type;
}
