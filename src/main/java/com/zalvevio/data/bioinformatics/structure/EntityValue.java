package com.zalvevio.data.bioinformatics.structure;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.data.AbstractValue;
import java.util.ArrayList;

/**
 * Saved state of Entity: its writeReplace fills these fields and its restoreState reads them back.
 */
public class EntityValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String accession;
    public ArrayList asymetricUnits;
    public String description;
    public String details;
    public String id;
    public Sequence sequence;
    public int type;
}
