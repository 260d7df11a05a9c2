/*
 * Builds a codon-aligned coding region from a sequence feature or a bare region and counts the
 * whole codons it holds. The reading-frame offset comes from a 1-based codon_start annotation or,
 * failing that, from a frame annotation string. The region is then run through simplify,
 * alignToCodons and pruneEmptyIntervals, in that order. simplify and pruneEmptyIntervals are
 * package-visible so the transcript class can reuse the same cleanup without codon alignment.
 * Instances are immutable, and a null region gives a codon count of zero.
 */
package com.zalvevio.api.base.bioinformatics.coding;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.ExternalInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Defines the coding region of a coding transcript.<br> A coding region is a sub-region of its transcript with
 * additional guarantees:
 * <ul>
 * <li>The region length is a multiple of three.
 * </ul>
 *
 *
 */
public final class CodingRegion {
	/**
	 * Holds a 1-based value: 1, 2 or 3 map to reading-frame offsets 0, 1 and 2.
	 */
	public static final String CODON_START_ANNOTATION_KEY = "codon_start";
	public static final String FRAME_ANNOTATION_KEY = "frame";
	public static final int BASES_PER_CODON = 3;

	private final Region region;
	private final int codonCount;


	/**
	 * The offset defaults to 0 when the feature carries no usable annotation, so an unannotated
	 * feature is aligned from its first base.
	 */
	public static CodingRegion valueOf(Feature f) {
		int codonOffset = extractReadingFrameOffset(f);
		Region s = sanitizeRegion(f.getRegion(), codonOffset);
		return new CodingRegion(s);
	}

	public static int extractReadingFrameOffset(Feature f) {
		Integer extracted = getCodonOffset(f);
		return extracted == null ? 0 : extracted;
	}

	/**
	 * True only when an annotation yields an offset in 0..2; a present but unparseable or
	 * out-of-range value counts as absent.
	 */
	public static boolean hasReadingFrameOffset(Feature f) {
		Integer extracted = getCodonOffset(f);
		return extracted != null;
	}

	public static void annotateReadingFrameOffset(int offset, Feature f) {
		// Stored 1-based, so offset 2 is written as 3; getCodonOffset subtracts one when reading
		// it back.
		f.setAnnotation(CODON_START_ANNOTATION_KEY, String.valueOf(offset+1));
	}

	public static CodingRegion valueOf(Region r) {
		Region s = sanitizeRegion(r, 0);
		return new CodingRegion(s);
	}

	private CodingRegion(Region region) {
		this.region = region;
		// Integer division drops leftover bases, so a 10-base region gives 3 codons.
		this.codonCount = region == null ? 0 : region.getSize()/BASES_PER_CODON;
	}

	public Region asRegion() {
		return this.region;
	}

	public int codonCount() {
		return this.codonCount;
	}

	@Override
	public String toString() {
		return "CodingRegion["+region+", "+codonCount+"]";
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof CodingRegion)) return false;
		CodingRegion cr = (CodingRegion) obj;
		return codonCount==cr.codonCount && Objects.equals(region, cr.region);
	}

	@Override
	public int hashCode() {
		int h = 19;
		h = 31*h + codonCount;
		h = 31*h + Objects.hashCode(region);
		return h;
	}

	private static Integer getCodonOffset(Feature f) {
		Object codonStartAnnotation = f.getFirstAnnotation(CODON_START_ANNOTATION_KEY);
		// When codon_start is present it decides alone: a bad value returns null without falling
		// back to the frame annotation. A value of 2 gives v = 1.
		if (codonStartAnnotation != null) {
			try {
				int v = Integer.parseInt(String.valueOf(codonStartAnnotation))-1;
				if (0 <= v && v < BASES_PER_CODON) return v;
			} catch (NumberFormatException x) {}
			return null;
		}

		Object frameAnnotation = f.getFirstAnnotation(FRAME_ANNOTATION_KEY);
		// Only a String frame annotation is parsed; an annotation of any other type gives no
		// offset.
		if (frameAnnotation instanceof String frameString) {
			return getFrameAnnotationOffset(f, frameString);
		}
		return null;
	}


	private static Integer getFrameAnnotationOffset(Feature f, String frameString) {
		// A case-insensitive "complement" marks the minus strand, where the number after the last
		// colon is read; otherwise the number after the first colon is read. The number ends at
		// the next comma or, if there is none, at the next closing bracket.
		boolean isMinusStrand = frameString.toLowerCase().contains("complement");
		int startIndex;
		if (isMinusStrand)
			startIndex = frameString.lastIndexOf(':');
		else
			startIndex = frameString.indexOf(':');
		if (0 <= startIndex) {
			int endIndex = frameString.indexOf(',', startIndex+1);
			if (endIndex < 0) endIndex = frameString.indexOf(']', startIndex+1);
			if (0 <= endIndex) {
				try {
					int v = Integer.parseInt(frameString.substring(startIndex+1, endIndex).trim());
					// Frame values are taken as 0-based offsets as they stand, unlike codon_start,
					// which is 1-based.
					if (0 <= v && v < BASES_PER_CODON) return v;
				} catch (NumberFormatException x) {}
			}
		}
		return null;
	}


	private static Region sanitizeRegion(Region r, int codonOffset) {
		if (r == null) return null;
		// Any strand other than MINUS, including an undefined one, is treated as PLUS when the
		// intervals are rebuilt.
		Region.Strand strand = r.getStrand()==Region.Strand.MINUS ? Region.Strand.MINUS : Region.Strand.PLUS;
		// Simplifying first means alignment measures the merged size, and pruning last removes any
		// end intervals left empty after alignment.
		return pruneEmptyIntervals(alignToCodons(codonOffset, simplify(r, strand)));
	}

	// Remove leading and trailing empty intervals.
	static Region pruneEmptyIntervals(Region r) {
		if (r == null) return null;
		int n = r.numIntervals();
		int startIndex = 0;
		// Only zero-length intervals at either end are trimmed; empty intervals in the middle
		// stay.
		while (startIndex < n && r.getIntervalAt(startIndex).getMaxLength() == 0) {
			++startIndex;
		}
		int endIndex = n;
		while (startIndex <= endIndex-1 && r.getIntervalAt(endIndex-1).getMaxLength() == 0) {
			--endIndex;
		}
		if (startIndex == endIndex)
			return null;	// Everything is empty

		// Returns the same instance when nothing was trimmed instead of building a copy.
		if (0>=startIndex && endIndex>=n)
			return r;	// No intervals at the ends were zero length.

		List<Interval> pruned = new ArrayList<>();
		for (int j=startIndex; j<endIndex; ++j)
			pruned.add(r.getIntervalAt(j));
		return new Region(pruned);
	}

	private static Region alignToCodons(int codonOffset, Region r) {
		if (r == null) return null;
		// An unshifted region whose size is already a multiple of three is returned as it is.
		if (codonOffset == 0 && r.getSize()%BASES_PER_CODON == 0) return r;
		// The start amount is the negated offset and the end amount is the negated count of bases
		// after the offset that do not fill a codon. For size 11 and offset 1, these are -1 and
		// -1, leaving 9 bases between them.
		return RegionTools.getExpandedRegion(r, -codonOffset, -((r.getSize()-codonOffset)%3), Integer.MAX_VALUE);
	}

	static Region simplify(Region r, Region.Strand strand) {
		if (r == null) return null;
		List<Interval> intervals = new ArrayList<>();
		int lastStart = -1;
		int lastEnd = -1;
		for (Interval interval : r) {
			if (interval.getMaxLength() == 0) continue;
			// External intervals are dropped, so only local intervals contribute to the coding
			// region.
			if (interval instanceof ExternalInterval) continue;
			int start = interval.getFirstPos().getMin();
			int end = interval.getLastPos().getMax();
			// An interval that starts exactly where the previous one ended is merged into it, so
			// [10,20] followed by [20,30] becomes [10,30].
			if (lastEnd == start) {
				intervals.set(intervals.size()-1, Interval.createSimple(lastStart, end, strand));
				lastEnd = end;
			} else {
				intervals.add(Interval.createSimple(start, end, strand));
				lastStart = start;
				lastEnd = end;
			}
		}
		// Returns null rather than an empty region when every interval was dropped.
		return intervals.isEmpty() ? null : new Region(intervals);
	}

}
