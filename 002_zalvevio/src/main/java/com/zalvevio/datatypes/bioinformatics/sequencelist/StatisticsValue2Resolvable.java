package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.list.DefaultSequenceListStatisticsValue2;
import com.zalvevio.data.persistence.Resolvable;

/**
 * Maps DefaultSequenceListStatisticsValue2 to the same class as StatisticsValueResolvable does.
 */
final class StatisticsValue2Resolvable implements Resolvable {

    @Override
    public Class<?> getValueObjectClass() {
        return DefaultSequenceListStatisticsValue2.class;
    }

    @Override
    public Replaceable getReplaceable() {
        // Returns a new instance on every call.
        return new DefaultSequenceListStatistics();
    }

}
