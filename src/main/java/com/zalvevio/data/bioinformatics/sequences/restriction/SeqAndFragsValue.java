package com.zalvevio.data.bioinformatics.sequences.restriction;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionFragment;
import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of SeqAndFrags: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SeqAndFragsValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public List<RestrictionFragment> fragments;
    public String sequenceId;
    public int sequenceLength;
    public String sequenceName;
}
