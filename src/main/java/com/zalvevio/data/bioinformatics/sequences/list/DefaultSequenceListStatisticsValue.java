package com.zalvevio.data.bioinformatics.sequences.list;

import com.zalvevio.data.AbstractValue;
import java.util.Map;

/**
 * Saved state of DefaultSequenceListStatistics: its writeReplace fills these fields and its restoreState reads them back.
 */
public class DefaultSequenceListStatisticsValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Map blockFeatureTypes;
    public Map blockMaxSequenceLengths;
}
