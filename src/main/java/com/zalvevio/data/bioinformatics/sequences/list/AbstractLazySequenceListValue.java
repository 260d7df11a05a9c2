package com.zalvevio.data.bioinformatics.sequences.list;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListStatistics;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of AbstractSequenceList: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AbstractLazySequenceListValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object readGroup;
    public int sequencesId;
    public String sequencesUniqueId;
    public SequenceListStatistics statistics;
}
