/*
 * Holds a search's inputs, matches and table model as public fields, with no logic of its own.
 */
package com.zalvevio.data.bioinformatics.sequences.searchforpatterns;

import com.zalvevio.api.clc.datatypes.bioinformatics.patterns.PatternSearchTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.patterns.SequenceWrapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.List;

/**
 * Saved state of PatternSearchResult: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PatternSearchResultValue extends CLCObjectImplValue {

    /**
     * Java serialization matches saved data by this id, so changing it breaks reading of earlier
     * saved results.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A list of Integer is stored next to the single int accuracy, and nothing here keeps the two
     * consistent.
     */
    public List<Integer> accResults;
    public int accuracy;
    public List<SequenceWrapper> matches;
    public String motif;
    /**
     * Both a sequence list and a string are stored, and nothing here derives one from the other.
     */
    public List<Sequence> seqList;
    public String seqString;
    public PatternSearchTableModel tableModel;
    public String type;
}
