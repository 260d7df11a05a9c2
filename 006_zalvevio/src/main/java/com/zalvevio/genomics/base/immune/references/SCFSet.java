/*
 * Indexes reference segments by a short fragment cut at a fixed offset from each segment's motif
 * position. build cuts one fragment per segment, and the constructor merges these into one map
 * from fragment to the segments carrying it, with their begin and end positions. Callers list
 * fragments with getScfs and look each one up with getForScf.
 */
package com.zalvevio.genomics.base.immune.references;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.MapOfLists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;

public class SCFSet {
	
	/**
	 * Fragments compare by their sequence string, so segments with identical fragments share one
	 * list in input order.
	 */
	private final MapOfLists<SegmentCoreFragment, ReferenceSegmentAndBeginEndPositions> scfToSegmentsAndBeingEndPos;
	
	private SCFSet(List<Pair<ReferenceSegmentImpl, Map<SegmentCoreFragment,List<DoubleInt>>>> refSegScfAndBeginEndPos) {
		
		scfToSegmentsAndBeingEndPos = MapOfLists.createEmpty();
		for (Pair<ReferenceSegmentImpl, Map<SegmentCoreFragment, List<DoubleInt>>> pair : refSegScfAndBeginEndPos) {
			ReferenceSegmentImpl referenceSegment = pair.left();
			Map<SegmentCoreFragment, List<DoubleInt>> scfAndBeginEndPos = pair.right();
			
			for (Map.Entry<SegmentCoreFragment, List<DoubleInt>> entry : scfAndBeginEndPos.entrySet()) {
				SegmentCoreFragment scf = entry.getKey();
				List<DoubleInt> beingEndPos = entry.getValue();
				ReferenceSegmentAndBeginEndPositions referenceSegmentAndBeginEndPositions = new ReferenceSegmentAndBeginEndPositions(referenceSegment, beingEndPos);
				scfToSegmentsAndBeingEndPos.add(scf, referenceSegmentAndBeginEndPositions);
			}
		}
	}


	static SCFSet build(Collection<ReferenceSegmentImpl> filteredSegments, int start, int scfLength) {
		List<Pair<ReferenceSegmentImpl, Map<SegmentCoreFragment, List<DoubleInt>>>> refSegScfAndBeginEndPos = new ArrayList<>();
		
		for (ReferenceSegmentImpl referenceSegment : filteredSegments) {
			OptionalInt referenceMotifPos = referenceSegment.getMotifPos();
			if (referenceMotifPos.isEmpty()) {
				// Every segment passed in must have a motif position, and one without it aborts
				// the whole build.
				throw new IllegalStateException("This method should only be called for segments that have motif positions");
			}
			int motifPos = referenceMotifPos.orElse(0);
			int beginPos = motifPos + start;
			// Only the end is clamped to the segment length. For motif 20, start -3, length 15 and
			// a 25-long segment, the fragment covers 17 to 25, which is 8 symbols. A negative
			// begin or one past the end makes copyOfRange throw.
			int endPos = Math.min(beginPos + scfLength, referenceSegment.getLength());
			byte[] scfSeq = Arrays.copyOfRange(referenceSegment.getSequenceAsSymbols(), beginPos, endPos);
			Map<SegmentCoreFragment, List<DoubleInt>> scfAndBeginEndPos = new HashMap<>();
			// Each segment's map ends up holding exactly one fragment with one begin/end pair.
			add(scfAndBeginEndPos, beginPos, endPos, scfSeq);
			refSegScfAndBeginEndPos.add(Pair.of(referenceSegment, scfAndBeginEndPos));
		}
		return new SCFSet(refSegScfAndBeginEndPos);
	}

	private static void add(Map<SegmentCoreFragment, List<DoubleInt>> scfAndBeginEndPos, int beginPos, int endPos, byte[] scfSeq) {
		SegmentCoreFragment scf = new SegmentCoreFragment(scfSeq);
		DoubleInt beginEnd = new DoubleInt(beginPos, endPos);
		List<DoubleInt> beginEndPos = scfAndBeginEndPos.computeIfAbsent(scf, s -> new ArrayList<>());
		beginEndPos.add(beginEnd);
		
	}

	public Set<SegmentCoreFragment> getScfs() {
		return scfToSegmentsAndBeingEndPos.asMap().keySet();
	}

	/**
	 * Keys should come from getScfs(), or be equal fragments built from the same symbols.
	 */
	public List<ReferenceSegmentAndBeginEndPositions> getForScf(SegmentCoreFragment scf) {
		return scfToSegmentsAndBeingEndPos.get(scf);
	}

	@Override
	public String toString() {
		return "SCFSet [scfToSegments=" + scfToSegmentsAndBeingEndPos + "]";
	}

	/**
	 * Pairs a segment with the ranges where the fragment was cut. Each begin is inclusive and each
	 * end exclusive, as in copyOfRange.
	 */
	public static class ReferenceSegmentAndBeginEndPositions {

		private final ReferenceSegmentImpl referenceSegment;
		private final List<DoubleInt> beginAndEndPos;

		private ReferenceSegmentAndBeginEndPositions(ReferenceSegmentImpl referenceSegment, List<DoubleInt> beginAndEndPos) {
			this.referenceSegment = referenceSegment;
			this.beginAndEndPos = beginAndEndPos;
		}

		public ReferenceSegmentImpl getReferenceSegment() {
			return referenceSegment;
		}

		public List<DoubleInt> getBeginAndEndPosition() {
			return beginAndEndPos;
		}

		

	}
}
