package com.zalvevio.api.clc.util.datastructures;

import java.util.List;

/**
 * A collection of segments (closed integer intervals) within the bounds from start to end, that
 * can be asked which segments contain a position or overlap a segment.
 */
public interface SegmentContainer
{
	/**
	 * @return the first position a segment may cover
	 */
	int getStart();

	/**
	 * @return the last position a segment may cover
	 */
	int getEnd();

	/**
	 * @throws IllegalArgumentException when the segment is not within the bounds
	 */
	void add(Segment segment);

	List<Segment> getSegmentsContaining(int position);

	List<Segment> getSegmentsOverlapping(Segment segment);

	boolean hasSegmentsOverlapping(Segment segment);
}
