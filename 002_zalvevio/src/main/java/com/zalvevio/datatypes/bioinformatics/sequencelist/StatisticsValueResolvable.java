package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.list.DefaultSequenceListStatisticsValue;
import com.zalvevio.data.persistence.Resolvable;

/**
 * Maps DefaultSequenceListStatisticsValue to a new DefaultSequenceListStatistics on every call.
 */
final class StatisticsValueResolvable implements Resolvable {

    @Override
    public Class<?> getValueObjectClass() {
        return DefaultSequenceListStatisticsValue.class;
    }

    @Override
    public Replaceable getReplaceable() {
        return new DefaultSequenceListStatistics();
    }
}
