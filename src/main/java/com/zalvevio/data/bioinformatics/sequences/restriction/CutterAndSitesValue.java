package com.zalvevio.data.bioinformatics.sequences.restriction;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of CutterAndSites: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CutterAndSitesValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public SequenceCutter cutter;
    public List<RestrictionHit> positions;
    public int sequenceLength;
    public String sequenceName;
}
