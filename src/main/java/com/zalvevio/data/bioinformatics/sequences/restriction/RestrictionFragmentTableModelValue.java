package com.zalvevio.data.bioinformatics.sequences.restriction;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SeqAndFrags;
import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of RestrictionFragmentTableModel: its writeReplace fills these fields and its restoreState reads them back.
 */
public class RestrictionFragmentTableModelValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public List<SeqAndFrags> SeqAndFragsList;
    public int globalRowCount;
    public int longestOverhangLength;
    public List<String> sequences;
}
