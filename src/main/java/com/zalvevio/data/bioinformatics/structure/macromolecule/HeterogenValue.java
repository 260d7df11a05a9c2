package com.zalvevio.data.bioinformatics.structure.macromolecule;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of Heterogen: its writeReplace fills these fields and its restoreState reads them back.
 */
public class HeterogenValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object activeSites;
    public Object altLocations;
    public Object app;
    public Object description;
    public Object id;
    public Object insertioncode;
    public Object linkages;
    public String longname;
    public Object models_children;
    public Object modification;
    public Object seqNum;
    public String shortName;
    public String synonyms;
    public Object type;
}
