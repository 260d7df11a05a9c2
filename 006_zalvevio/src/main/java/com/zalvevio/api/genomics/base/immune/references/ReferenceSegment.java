package com.zalvevio.api.genomics.base.immune.references;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

import java.util.List;
import java.util.OptionalInt;

/**
 * A reference gene segment: its sequence, its type and an optional motif position.
 */
public interface ReferenceSegment {
	public BasicSequence getSequence();
	
	public SegmentType getSegmentType();
	
	/**
	 * SegmentType.shouldHaveMotifPos is true only for V and J.
	 */
	public OptionalInt getMotifPos();
	
	/*
	 * The chain can be inferred from the segment ids, but looking it up is not efficient currently
	 * It is also not efficient to use a Map<SegmentTypeId, SegmentId> because pairs of segments 
	 * with different ids have the same sequence and position in the references.
	 * 
	 * SEGMENT_ID 				SEQUENCE
	 * TRBV29*01, TRBV29*02		TGAGAACATATGAAG...
	 * 
	 * Thus this method is provided
	 */
	public List<String> getSegmentIds(Chain chain);
	

}
