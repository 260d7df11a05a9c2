/*
 * Serializable holder, extending AbstractValue, for read-mapping summary figures: a map from
 * container id to name, a de novo flag, counts of reads and reference positions, and many untyped
 * Object slots for length, quality, coverage and distance distributions. It has no methods, and
 * its fields are package-private, so only code in this package can read or fill them.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.data.AbstractValue;

import java.util.LinkedHashMap;
import java.util.Map;

public class MultiReadMappingSummaryDataItemValue extends AbstractValue{
	private static final long serialVersionUID=1L;
	
	/**
	 * Kept as a LinkedHashMap so iterating returns ids in the order they were put, not in hash
	 * order.
	 */
	Map<String,String> containerIdToNameMap = new LinkedHashMap<String, String>();
	boolean isDeNovo;

	//ReferenceMappingData
	long brokenReadsWithMateMappedToNoneCount;
	long brokenReadsWithMateMappedToOtherCount;
	long brokenReadsWithMateMappedToSameCount;
	
	long coveredReferencePositionCount;

	long forwardReadCount;
	
	boolean containsPairedData;
	long readsInPairsCount;

	long referenceGcContents;
	long reverseReadCount;
	long unalignedEndPositionsCount;
	
	/**
	 * The distribution fields are typed Object, so nothing here checks what is stored; readers
	 * must cast to whatever type was put in.
	 */
	Object mismatchCounts;
	Object coverageLevels;
	
	/**
	 * Fixed at 101 slots, all null until filled; indexes must stay within 0 to 100.
	 */
	Object[] coverageLevelsWithGcContents = new Object[101];
	
	
	Object multiMatchCounts;
	
	Object nonPerfectReadLengths;
	Object nonSpecificReadLengths;
	Object insertionLengths;
	Object deletionLengths;
	
	Object pairedDistances;
	Object brokenPairWithCorrectOrientationDistances;
	Object brokenPairWithIncorrectOrientationDistances;
	
	Object readLengths;
	Object qualitiesForMatches;
	Object qualitiesForMismatches;
	
	
	Object matchAtReadPositionCounts;
	Object mismatchAtReadPositionCounts;
	
	//Unaligned end length for all reads.
	Object oneUnalignedEndForAllReadsLengths;
	Object twoUnalignedEndsForAllReadsLengths;
	
	//Unaligned end lengths for single reads
	Object oneUnalignedEndForSingleReadLengths;
	Object twoUnalignedEndsForSingleReadLengths;
	
	Object oneUnalignedEndForPairedReadLengths;
	Object twoUnalignedEndsForPairedReadLengths;
	Object threeUnalignedEndsForPairedReadLengths;
	Object fourUnalignedEndsForPairedReadLengths;
	
	
	Object referenceLengths;
	Object zeroCoverageRegionLengths;
	
	//ConsensusData
	Object consensusLengths;
}
