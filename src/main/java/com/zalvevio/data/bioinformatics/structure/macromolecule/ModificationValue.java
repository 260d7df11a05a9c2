package com.zalvevio.data.bioinformatics.structure.macromolecule;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of Modification: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ModificationValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String chain;
    public String comments;
    public String id;
    public String modifiedResName;
    public String standardRes;
}
