/*
 * Tallies, per read group, how properly paired mates are oriented, then sets each read group's
 * orientation to the most frequent one seen. Pairs are added one at a time. updateReadOrientations
 * uses whatever has been tallied when it is called.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders;

import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools.ReadOrientation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupId;

import htsjdk.samtools.SAMRecord;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class ReadOrientationCalculator {
	Map<ReadGroupId,MapOfCounts<ReadOrientation>> counts = new HashMap<ReadGroupId, MapOfCounts<ReadOrientation>>();
	
	public ReadOrientationCalculator() {
		super();
	}
	
	public void add(ReadGroupId readGroupId, SAMRecord read1, SAMRecord read2) {
		if(readGroupId == null) return;
		// Pairs without a read group, or where either mate lacks the proper-pair flag, are not
		// counted.
		if(!read1.getProperPairFlag() || !read2.getProperPairFlag()) return;
		MapOfCounts<ReadOrientation> mapOfCounts = counts.get(readGroupId);
		if(mapOfCounts == null) {
			mapOfCounts = MapOfCounts.createEmpty();
			counts.put(readGroupId, mapOfCounts);
		}
		ReadOrientation readOrientation = determineOrientation(read1, read2);
		mapOfCounts.add(readOrientation, 1);
	}


	private ReadOrientation determineOrientation(SAMRecord read1, SAMRecord read2) {
		SAMRecord firstRead = read1.getFirstOfPairFlag() ? read1 : read2;
		SAMRecord secondRead = firstRead == read1 ? read2 : read1;
		// A tie in start position counts as first-left.
		boolean isFirstLeft = firstRead.getAlignmentStart() <= secondRead.getAlignmentStart();
		return getReadOrientation(isFirstLeft, firstRead.getReadNegativeStrandFlag(), secondRead.getReadNegativeStrandFlag());
	}
	
	public void updateReadOrientations(Iterator<ReadGroup> readGroups) {
		Map<ReadGroupId, ReadOrientation> orientations = mostCommonOrientations();
		while(readGroups.hasNext()) {
			ReadGroup readGroup = readGroups.next();
			// Groups with no counted pairs keep their current orientation.
			ReadOrientation readOrientation = orientations.get(readGroup.getId());
			if(readOrientation != null) {
				readGroup.setReadOrientation(readOrientation);
			}
		}
	}


	private Map<ReadGroupId, ReadOrientation> mostCommonOrientations() {
		Map<ReadGroupId, ReadOrientation> result = new HashMap<ReadGroupId, ReadOrientation>();
		for(Map.Entry<ReadGroupId, MapOfCounts<ReadOrientation>> entry : counts.entrySet()) {
			result.put(entry.getKey(), entry.getValue().findMax());
		}
		return result;
	}
	
	ReadOrientation getReadOrientation(boolean isFirstLeft, boolean isFirstReversed, boolean isSecondReversed) {
		// Strand flags are flipped when the first mate lies to the right, so mirrored layouts map
		// to one orientation. First at 100 forward with second at 300 reverse gives valueOf(false,
		// true), and first at 300 reverse with second at 100 forward gives the same.
		return ReadOrientation.valueOf(isFirstReversed ^ !isFirstLeft, isSecondReversed ^ !isFirstLeft);
	}
}
