/*
 * Gives read-only access to statistics of a read mapping. It offers flags for de novo results and
 * paired data, and long counts for covered reference positions, forward and reverse reads, reads
 * in pairs and broken reads. It also offers many frequency distributions over read lengths,
 * coverage, mismatches, qualities, pair distances, indel lengths and unaligned ends.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.math.FrequencyDistribution;

public interface BaseReadMappingSummary {
    boolean isDeNovo();

    boolean containsPairedData();

    long getCoveredReferencePositionCount();

    /**
     * This is a single long value, unlike the GC-related accessor further down, which takes a GC
     * content argument and returns a distribution.
     */
    long getReferenceGcContents();

    long getForwardReadCount();

    long getReverseReadCount();

    long getReadsInPairsCount();

    /**
     * The three broken-read counts differ only in the mate placement named in each method, so
     * together they split broken reads into three groups.
     */
    long getBrokenReadsWithMateMappedToSameCount();

    long getBrokenReadsWithMateMappedToOtherCount();

    long getBrokenReadsWithMateMappedToNoneCount();

    FrequencyDistribution getReadLengths();

    FrequencyDistribution getNonSpecificReadLengths();

    FrequencyDistribution getNonPerfectReadLengths();

    FrequencyDistribution getZeroCoverageRegionLengths();

    FrequencyDistribution getCoverageLevels();

    FrequencyDistribution getMultiMatchCounts();

    FrequencyDistribution getMismatchCounts();

    FrequencyDistribution getPairedDistances();

    FrequencyDistribution getBrokenPairWithCorrectOrientationDistances();

    FrequencyDistribution getBrokenPairWithIncorrectOrientationDistances();

    FrequencyDistribution getInsertionLengths();

    FrequencyDistribution getDeletionLengths();

    /**
     * This is the only accessor with a parameter: each call returns the coverage distribution for
     * one GC content value.
     */
    FrequencyDistribution getCoverageLevelsWithGcContents(int gcContents);

    FrequencyDistribution getQualitiesForMatches();

    FrequencyDistribution getQualitiesForMismatches();

    FrequencyDistribution getMatchAtReadPositionCounts();

    FrequencyDistribution getMismatchAtReadPositionCounts();

    /**
     * The unaligned-end distributions form three groups, for all reads, single reads and paired
     * reads, and only the paired group goes up to three and four ends.
     */
    FrequencyDistribution getOneUnalignedEndForAllReadsLengths();

    FrequencyDistribution getTwoUnalignedEndsForAllReadsLengths();

    FrequencyDistribution getOneUnalignedEndForSingleReadLengths();

    FrequencyDistribution getTwoUnalignedEndsForSingleReadLengths();

    FrequencyDistribution getOneUnalignedEndForPairedReadLengths();

    FrequencyDistribution getTwoUnalignedEndsForPairedReadLengths();

    FrequencyDistribution getThreeUnalignedEndsForPairedReadLengths();

    FrequencyDistribution getFourUnalignedEndsForPairedReadLengths();

    /**
     * Unlike the unaligned-end distributions above, this returns one total count.
     */
    long getUnalignedEndPositionsCount();
}
