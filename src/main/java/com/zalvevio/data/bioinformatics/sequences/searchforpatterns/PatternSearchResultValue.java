package com.zalvevio.data.bioinformatics.sequences.searchforpatterns;

import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.List;

/**
 * Saved state of PatternSearchResult: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PatternSearchResultValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List<Integer> accResults;
    public int accuracy;
    public List matches;
    public String motif;
    public List seqList;
    public String seqString;
    public Object tableModel;
    public String type;
}
