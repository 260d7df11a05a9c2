package com.zalvevio.data.bioinformatics.structure.macromolecule;

import com.zalvevio.data.AbstractValue;
import java.util.ArrayList;

/**
 * Saved state of ActiveSite: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ActiveSiteValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object app;
    public Object description;
    public Object id;
    public ArrayList siteResidueIds;
    public Object type;
}
