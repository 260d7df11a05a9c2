package com.zalvevio.data.bioinformatics.structure.rnasecondary;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of RnaStructures: its writeReplace fills these fields and its restoreState reads them back.
 */
public class RnaStructuresValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public List<RnaStructure> structures;
}
