package com.zalvevio.api.genomics.base.immune.references;

/**
 * A chain together with a segment id is enough to name exactly one segment.
 */
public interface ImmuneReferences {
	
	/*
	 * The strategy here is that the segment id and the chain completely specifies a segment
	 */
	public ReferenceSegment getReferenceSegment(Chain chain, String segmentId);

}
