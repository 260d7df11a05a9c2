package com.zalvevio.data.bioinformatics.sequences.restriction;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.CutterAndSites;
import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of RestrictionMapTableModel: its writeReplace fills these fields and its restoreState reads them back.
 */
public class RestrictionTableModelValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public List<CutterAndSites> cutHitList;
    public String[] positions;
}
