package com.zalvevio.data.bioinformatics.sequences.list;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListStatistics;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Base of the saved states of several object types: their writeReplace fills these fields and their restoreState reads them back.
 */
public class AbstractLazySequenceListValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public ReadGroup readGroup;
    public int sequencesId;
    public String sequencesUniqueId;
    public SequenceListStatistics statistics;
}
