package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Keeps disjoint half-open intervals [start, end) keyed by start. Touching intervals stay
 * separate: adding [0,5) and then [5,10) leaves two entries.
 */
public class OverlappingRegions
{
	public static final int NO_CONTIG = -1;
	private final SortedMap<Integer, Integer> contigs = new TreeMap<>();
	public void add(int start, int end) {
		if (end < 0) {
			throw new IllegalArgumentException("negative values are not allowed:" + end);
		}
		// An empty interval (start == end) is ignored; start > end throws.
		if (start >= end) {
			if (start != end) {
				throw new IllegalArgumentException("start > end: " + start + ", " + end);
			}
			return;
		}
		// combine with possible overlapping contig before the start of the new interval
		int mergedStart;
		SortedMap<Integer, Integer> headMap = contigs.headMap(start);
		if (headMap.isEmpty()) {
			mergedStart = start;
		} else {
			// empty map can't happen here, as that is caught by the above check
			int lastStart = headMap.lastKey();
			int lastEnd = headMap.get(lastStart);
			if (lastEnd > start) {
				mergedStart = lastStart;
				// found a contig that starts before us and ends after us, nothing to do
				if (lastEnd >= end) {
					return;
				}
			} else {
				mergedStart = start;
			}
		}

		// Contigs starting in [mergedStart, end) overlap the new interval, including the
		// predecessor when it was merged. A contig starting exactly at end only touches it and is
		// kept.
		SortedMap<Integer, Integer> overlapping = contigs.subMap(mergedStart, end);

		if (overlapping.isEmpty()) {
			// Nothing overlaps, so mergedStart equals start here.
			contigs.put(start, end);
		} else {

			// The last overlapping contig may reach past end: with [0,4) and [6,12) present,
			// adding [3,8) gives [0,12).
			int mergedEnd = Math.max(overlapping.get(overlapping.lastKey()), end);

			// Removing through the sub-map view deletes the entries from contigs itself.
			for(Iterator<Map.Entry<Integer, Integer>> it = overlapping.entrySet().iterator(); it.hasNext();) {
				it.next();
				it.remove();
			}

			contigs.put(mergedStart, mergedEnd);
		}
	}

	/**
	 * Get the start and end positions of the overlap interval containing the position. The returned interval
	 * is a half-open interval [<code>start</code>, <code>end</code>).
	 *
	 * @param position the position that must be within the returned interval
	 * @return a pair described the start and end bounds of the interval, or null if <code>position</code> is
	 * not within any interval of the overlapping regions.
	 */
	public Pair<Integer, Integer> getOverlap(int position) {
		// Contigs that start at or before position; only the last of them can contain it. At
		// Integer.MAX_VALUE, position + 1 overflows and the result is null.
		SortedMap<Integer, Integer> startsUpTo = contigs.headMap(position + 1);
		if (!startsUpTo.isEmpty()) {
			if (startsUpTo.get(startsUpTo.lastKey()) > position) {
				return Pair.of(startsUpTo.lastKey(), startsUpTo.get(startsUpTo.lastKey()));
			}
		}
		return null;
	}

	/**
	 * Get the start position of the overlap interval containing the position.
	 *
	 * @param position the position that must be within some contig
	 * @return the start position of the contig, or <code>NO_CONTIG</code> if no such contig exists
	 */
	public int getOverlapStart(int position) {
		SortedMap<Integer, Integer> startsUpTo = contigs.headMap(position + 1);
		if (!startsUpTo.isEmpty()) {
			if (startsUpTo.get(startsUpTo.lastKey()) > position) {
				return startsUpTo.lastKey();
			}
		}
		// Same value as NO_CONTIG.
		return -1;
	}

	public int size() {
		return contigs.size();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Integer, Integer> e : contigs.entrySet()) {
			sb.append("[").append(e.getKey()).append("-").append(e.getValue()).append(")");
		}
		return sb.toString();
	}

	public static final OverlappingRegions from(Iterable<? extends ScatteredLocalAlignment> alignments) {
		OverlappingRegions overlappingRegions = new OverlappingRegions();
		for (ScatteredLocalAlignment sla : alignments) {
			overlappingRegions.add(sla.getMainStartPosition(), sla.getMainEndPosition());
		}
		return overlappingRegions;
	}
}
