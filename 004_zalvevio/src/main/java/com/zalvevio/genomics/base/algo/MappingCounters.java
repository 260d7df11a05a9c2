/*
 * Holds mutable tallies of read-mapping statistics as public fields that callers fill directly: a
 * per-read statistics object, a set of frequency distributions, a nucleotide mapping, scalar long
 * counters and a paired-data flag. merge folds another instance into this one field by field, so
 * several separately filled instances can be combined into one total. clear returns every field it
 * handles to empty, zero or false so an instance can be reused. Neither merge nor clear touches
 * readStats.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.genomics.base.algo.mappingreport.NucleotideMapping;

public class MappingCounters {

	/***************************************
	* ReadResult statistics
	***************************************/
	
	//The statistics gathered for each read
	public final ReadStatistics readStats = new ReadStatistics();

	
	/***************************************
	* MappingSummary statistics
	***************************************/
	
	//A mapping summary data object
	public final FrequencyDistribution consensusLengths = new FrequencyDistribution();
	/**
	 * Every distribution field is final, so merge and clear change contents in place and any
	 * reference to these objects held elsewhere keeps pointing at the live data.
	 */
	public final FrequencyDistribution coverageLevels = new FrequencyDistribution();
	public final FrequencyDistribution mismatchCounts = new FrequencyDistribution();
	public final FrequencyDistribution multiMatchCounts = new FrequencyDistribution();
	public final FrequencyDistribution nonPerfectReadLengths = new FrequencyDistribution();
	public final FrequencyDistribution nonSpecificReadLengths = new FrequencyDistribution();
	public final FrequencyDistribution insertionLengths = new FrequencyDistribution();
	public final FrequencyDistribution deletionLengths = new FrequencyDistribution();
	public final FrequencyDistribution pairedDistances = new FrequencyDistribution();
	public final FrequencyDistribution brokenPairCorrectOrientationDistances = new FrequencyDistribution();
	public final FrequencyDistribution brokenPairIncorrectOrientationDistances = new FrequencyDistribution();
	public final FrequencyDistribution readLengths = new FrequencyDistribution();
	public final FrequencyDistribution qualitiesForMatches = new FrequencyDistribution();
	public final FrequencyDistribution qualitiesForMismatches = new FrequencyDistribution();
	public final FrequencyDistribution matchAtReadPositionCounts = new FrequencyDistribution();
	public final FrequencyDistribution mismatchAtReadPositionCounts = new FrequencyDistribution();
	public final FrequencyDistribution oneUnalignedEndForAllReadsLengths = new FrequencyDistribution();
	public final FrequencyDistribution twoUnalignedEndsForAllReadsLengths = new FrequencyDistribution();
	public final FrequencyDistribution zeroCoverageRegionLengths = new FrequencyDistribution();
	public final FrequencyDistribution twoUnalignedEndsForSingleReadLengths = new FrequencyDistribution();
	public final FrequencyDistribution oneUnalignedEndForPairedReadLengths = new FrequencyDistribution();
	public final FrequencyDistribution oneUnalignedEndForSingleReadLengths = new FrequencyDistribution();
	/**
	 * Combined through its own add method in merge and emptied by its own clear, unlike the
	 * distributions, which use addAll.
	 */
	public final NucleotideMapping nucleotideMapping = new NucleotideMapping();
	
	//A mapping summary data object counter data
	public long brokenReadsWithMateMappedToNoneCount = 0;
	/**
	 * These counters start at zero and change only through direct field writes, merge or clear.
	 */
	public long brokenReadsWithMateMappedToOtherCount = 0;
	/**
	 * Merged by logical OR, so the result is true once either side saw paired data; clear sets it
	 * back to false.
	 */
	public boolean pairedData = false;
	public long coveredReferencePositionCount = 0;
	public long readsInPairsCount = 0;
	public long referenceGcContents = 0;
	public long unalignedEndPositionsCount = 0;
	public long brokenReadsWithMateMappedToSameCount = 0;
	public long forwardReadCount = 0;
	public long coveredReferenceLength = 0;
	public long readCount = 0;
	
	
	/**
	 * Adds the argument's contents into this instance; the argument must not be null.
	 * Distributions are combined with addAll, the nucleotide mapping with add, the long counters
	 * by sum and the flag by OR. Example: readCount 10 here and 5 in the argument gives 15, and
	 * pairedData false here with true in the argument gives true.
	 */
	public void merge(MappingCounters counters) {
		consensusLengths.addAll(counters.consensusLengths);
		coverageLevels.addAll(counters.coverageLevels);
		mismatchCounts.addAll(counters.mismatchCounts);
		multiMatchCounts.addAll(counters.multiMatchCounts);
		nonPerfectReadLengths.addAll(counters.nonPerfectReadLengths);
		nonSpecificReadLengths.addAll(counters.nonSpecificReadLengths);
		insertionLengths.addAll(counters.insertionLengths);
		deletionLengths.addAll(counters.deletionLengths);
		pairedDistances.addAll(counters.pairedDistances);
		brokenPairCorrectOrientationDistances.addAll(counters.brokenPairCorrectOrientationDistances);
		brokenPairIncorrectOrientationDistances.addAll(counters.brokenPairIncorrectOrientationDistances);
		readLengths.addAll(counters.readLengths);
		twoUnalignedEndsForSingleReadLengths.addAll(counters.twoUnalignedEndsForSingleReadLengths);
		oneUnalignedEndForPairedReadLengths.addAll(counters.oneUnalignedEndForPairedReadLengths);
		qualitiesForMatches.addAll(counters.qualitiesForMatches);
		qualitiesForMismatches.addAll(counters.qualitiesForMismatches);
		matchAtReadPositionCounts.addAll(counters.matchAtReadPositionCounts);
		mismatchAtReadPositionCounts.addAll(counters.mismatchAtReadPositionCounts);
		oneUnalignedEndForAllReadsLengths.addAll(counters.oneUnalignedEndForAllReadsLengths);
		twoUnalignedEndsForAllReadsLengths.addAll(counters.twoUnalignedEndsForAllReadsLengths);
		oneUnalignedEndForSingleReadLengths.addAll(counters.oneUnalignedEndForSingleReadLengths);
		zeroCoverageRegionLengths.addAll(counters.zeroCoverageRegionLengths);
		
		// Scalar counters are summed, so merging the same instance twice counts its values twice.
		brokenReadsWithMateMappedToNoneCount += counters.brokenReadsWithMateMappedToNoneCount;
		brokenReadsWithMateMappedToOtherCount += counters.brokenReadsWithMateMappedToOtherCount;
		coveredReferencePositionCount += counters.coveredReferencePositionCount;
		readsInPairsCount += counters.readsInPairsCount;
		referenceGcContents += counters.referenceGcContents;
		unalignedEndPositionsCount += counters.unalignedEndPositionsCount;
		brokenReadsWithMateMappedToSameCount += counters.brokenReadsWithMateMappedToSameCount;
		forwardReadCount += counters.forwardReadCount;
		coveredReferenceLength += counters.coveredReferenceLength;
		readCount += counters.readCount;
		
		nucleotideMapping.add(counters.nucleotideMapping);
		// OR keeps the flag set once it is true; merging an instance whose flag is false never
		// clears it.
		pairedData = pairedData || counters.pairedData;
	}
	
	/**
	 * Resets every distribution, the nucleotide mapping and each long counter, and sets the flag
	 * to false; readStats is left as it is.
	 */
	public void clear() {
		consensusLengths.clear();
		coverageLevels.clear();
		mismatchCounts.clear();
		multiMatchCounts.clear();
		twoUnalignedEndsForSingleReadLengths.clear();
		nonPerfectReadLengths.clear();
		nonSpecificReadLengths.clear();
		insertionLengths.clear();
		deletionLengths.clear();
		pairedDistances.clear();
		brokenPairCorrectOrientationDistances.clear();
		brokenPairIncorrectOrientationDistances.clear();
		readLengths.clear();
		oneUnalignedEndForPairedReadLengths.clear();
		qualitiesForMatches.clear();
		qualitiesForMismatches.clear();
		matchAtReadPositionCounts.clear();
		mismatchAtReadPositionCounts.clear();
		oneUnalignedEndForAllReadsLengths.clear();
		twoUnalignedEndsForAllReadsLengths.clear();
		oneUnalignedEndForSingleReadLengths.clear();
		zeroCoverageRegionLengths.clear();
		nucleotideMapping.clear();
		brokenReadsWithMateMappedToNoneCount = 0;
		brokenReadsWithMateMappedToOtherCount = 0;
		coveredReferencePositionCount = 0;
		readsInPairsCount = 0;
		referenceGcContents = 0;
		unalignedEndPositionsCount = 0;
		brokenReadsWithMateMappedToSameCount = 0;
		forwardReadCount = 0;
		coveredReferenceLength = 0;
		readCount = 0;
		pairedData = false;
	}
	
}
