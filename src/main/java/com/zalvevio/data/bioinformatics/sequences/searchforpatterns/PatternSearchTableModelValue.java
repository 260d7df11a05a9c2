package com.zalvevio.data.bioinformatics.sequences.searchforpatterns;

import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of PatternSearchTableModel: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PatternSearchTableModelValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int accu;
    public List<Integer> accuracy;
    public List<Integer> endPos;
    public List<String> search;
    public List<String> seqType;
    public List<String> sequenceNames;
    public List<Integer> startPos;
}
