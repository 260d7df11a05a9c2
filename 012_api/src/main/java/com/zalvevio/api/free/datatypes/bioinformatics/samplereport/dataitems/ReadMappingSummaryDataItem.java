/*
 * Read-only summary of a read mapping. It exposes scalar long counts for strands, pairs, broken
 * pairs, covered positions and reference GC content. It also exposes many IndexedCounts histograms
 * over read lengths, coverage, mismatches, qualities, pair distances, indel lengths and unaligned
 * ends. MultiReadMappingSummaryDataItem extends it with container names and reference and
 * consensus composition.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;

public interface ReadMappingSummaryDataItem {

	boolean isDeNovo();

	boolean containsPairedData();

	long getCoveredReferencePositionCount();

	long getReferenceGcContents();

	long getForwardReadCount();

	long getReverseReadCount();

	long getReadsInPairsCount();

	/**
	 * Broken reads are counted in three groups by where the mate mapped: to the same place, to
	 * another place, or nowhere.
	 */
	long getBrokenReadsWithMateMappedToSameCount();

	long getBrokenReadsWithMateMappedToOtherCount();

    long getBrokenReadsWithMateMappedToNoneCount();

    IndexedCounts getReadLengths();

	IndexedCounts getNonSpecificReadLengths();

	IndexedCounts getNonPerfectReadLengths();

    IndexedCounts getZeroCoverageRegionLengths();

	IndexedCounts getCoverageLevels();

	IndexedCounts getMultiMatchCounts();

	IndexedCounts getMismatchCounts();

	IndexedCounts getPairedDistances();

	IndexedCounts getBrokenPairWithCorrectOrientationDistances();

	IndexedCounts getBrokenPairWithIncorrectOrientationDistances();

	IndexedCounts getInsertionLengths();

	IndexedCounts getDeletionLengths();

    /**
     * This is the only accessor that takes an argument; it returns a coverage histogram selected
     * by an int GC content value.
     */
    IndexedCounts getCoverageLevelsWithGcContents(int gcContent);

	IndexedCounts getQualitiesForMatches();

	IndexedCounts getQualitiesForMismatches();

    IndexedCounts getMatchAtReadPositionCounts();

    IndexedCounts getMismatchAtReadPositionCounts();

    /**
     * The unaligned-end histograms are split by the number of unaligned ends and by read kind;
     * only the paired variants go up to three and four ends.
     */
    IndexedCounts getOneUnalignedEndForAllReadsLengths();

    IndexedCounts getTwoUnalignedEndsForAllReadsLengths();

    IndexedCounts getOneUnalignedEndForSingleReadLengths();

    IndexedCounts getTwoUnalignedEndsForSingleReadLengths();

    IndexedCounts getOneUnalignedEndForPairedReadLengths();

    IndexedCounts getTwoUnalignedEndsForPairedReadLengths();

    IndexedCounts getThreeUnalignedEndsForPairedReadLengths();

    IndexedCounts getFourUnalignedEndsForPairedReadLengths();

	long getUnalignedEndPositionsCount();
}
