package com.zalvevio.data.bioinformatics.structure.macromolecule;

import com.zalvevio.data.AbstractValue;
import java.util.ArrayList;

/**
 * Saved state of Compound: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CompoundValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public ArrayList COMPND_CHAINS;
    public String COMPND_EC;
    public String COMPND_ENGINEERED;
    public String COMPND_FRAGMENT;
    public String COMPND_MOLECULE;
    public String COMPND_MOL_ID;
    public String COMPND_MUTATION;
    public String COMPND_OTHER_DETAILS;
    public String COMPND_SYNONYM;
}
