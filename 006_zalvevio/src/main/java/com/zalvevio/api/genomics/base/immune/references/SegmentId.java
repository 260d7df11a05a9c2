package com.zalvevio.api.genomics.base.immune.references;

import java.util.Collection;
import java.util.List;

/**
 * Defines natural ordering and is a key in a map
 */
public interface SegmentId extends Comparable<SegmentId> {

	public String getPresentation();
	
	public int hashCode();
	
	public boolean equals(Object o);
	
	/**
	 * Used as a map key, so implementations must keep equals and hashCode consistent.
	 */
	public int compareTo(SegmentId other) throws ClassCastException;
	
	
	//Impl not really depending on the specifics of the class
	
	public static String getPresentation(Collection<? extends SegmentId> segmentIds) {
		return getPresentation(segmentIds, ",");
	}
	
	public static String getPresentation(Collection<? extends SegmentId> segmentIds, String delimiter) {
		// Joins in the collection's iteration order, with the delimiter only between items.
		return String.join(delimiter, getPresentations(segmentIds));
	}
	
	public static List<String> getPresentations(Collection<? extends SegmentId> segmentIds) {
		// Stream.toList returns an unmodifiable list.
		return segmentIds.stream().map(ids -> ids.getPresentation()).toList();
	}
	
}
