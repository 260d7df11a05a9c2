/*
 * Stitched reference made of ordered segments, each with an id, a type and a start offset into one
 * shared symbol array, plus V and J motif positions. sameContents compares motif positions,
 * segment ids, types, starts and symbols, but not getLength. getFromDatas builds a reference from
 * the segment ids shared by every ClonotypeData.
 */
package com.zalvevio.api.genomics.base.immune.alignment;

import com.zalvevio.api.genomics.base.immune.output.ClonotypeData;
import com.zalvevio.api.genomics.base.immune.references.Chain;
import com.zalvevio.api.genomics.base.immune.references.ImmuneReferences;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

import java.util.Arrays;
import java.util.List;

public interface ClonotypeReference {
	int getVMotifPos();
	
	int getJMotifPos();
	
	byte[] getSymbols();
	
	int getNumberOfSegments();
	
	String[] getSegmentId();
	
	String getSegmentId(int i);
	
	SegmentType getSegmentType(int i);
	
	SegmentType[] getSegmentTypes(); 
	
	int[] getSegmentStart();

	/**
 	* @param 	i the segment index
 	* @return 	The start position for the given segment
 	*/
	int getSegmentStart(int i); 
	
	int getLength();


	
 	static boolean sameContents(ClonotypeReference lhs, ClonotypeReference rhs) {
		if(lhs.getVMotifPos() != rhs.getVMotifPos()) {
			return false;
		}
		
		if(lhs.getJMotifPos() != rhs.getJMotifPos()) {
			return false;
		}
		
		if(!Arrays.equals(lhs.getSegmentId(), rhs.getSegmentId())) {
			return false;
		}

		if(!Arrays.equals(lhs.getSegmentTypes(), rhs.getSegmentTypes())) {
			return false;
		}

		if(!Arrays.equals(lhs.getSegmentStart(), rhs.getSegmentStart())) {
			return false;
		}
		
		if(!Arrays.equals(lhs.getSymbols(), rhs.getSymbols())) {
			return false;
		}
		
		return true;
	}

	static ClonotypeReference getFromDatas(ImmuneReferences references, Chain chain, List<? extends ClonotypeData> datas) {
		List<List<String>> ids = datas.stream()
				.map(ClonotypeData::getSegmentsIdsForStichedAlignment)
				.distinct()
				.toList();
		// Every input must report the same list of segment ids; distinct() compares the lists
		// element by element, so more than one entry means the inputs disagree.
		if(ids.size() > 1) {
			throw new IllegalStateException("Have more than one set of ids for stitched references for alignments");
		}

		// With an empty data list, ids is empty and get(0) throws IndexOutOfBoundsException.
		List<String> segmentIds = ids.get(0);

		return DefaultClonotypeReference.of(segmentIds, chain, references);

	}
}
