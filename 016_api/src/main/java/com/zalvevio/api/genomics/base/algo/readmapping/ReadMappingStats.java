/*
 * Read-mapping statistics, each kept as a frequency distribution: read lengths split by mapping
 * outcome, total mapped lengths, paired distances and reference lengths.
 */
package com.zalvevio.api.genomics.base.algo.readmapping;

import com.zalvevio.api.base.math.FrequencyDistribution;

public interface ReadMappingStats {
    FrequencyDistribution getReadLengths();
    FrequencyDistribution getMappedSingleReadLengths();
    FrequencyDistribution getMappedBrokenReadLengths();
    FrequencyDistribution getMappedPairedReadLengths();
    FrequencyDistribution getTotalMappedLengths();
    FrequencyDistribution getUnmappedReadLengths();
    FrequencyDistribution getPairedDistances();
    FrequencyDistribution getReferenceLengths();
}
