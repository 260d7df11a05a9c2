/*
 * Computes per-target coverage statistics and overall on-target totals for reads mapped to a main
 * sequence. Callers pass target features one at a time to consumeAmplicon, which walks the matches
 * overlapping each target interval, marks each aligned read base in per-match bit sets and fills a
 * per-position coverage record. Instance counters and a shared visited-read tracker carry totals
 * across calls, so each mate adds to the on-target read total once even when targets overlap.
 * summarizeClusterWithConsumedAmplicons pairs whole-list read and base totals with those
 * accumulated totals, so it belongs after all targets are consumed.
 */
package com.zalvevio.plugins.trs.algo;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListIntersections;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.UnalignedEnds;

import java.util.BitSet;
import java.util.List;

public final class TargetRegionStatisticsCollector {
	
	private final MatchList matchList;
	private final int totalReadCount;
	private final int totalMatchCount;
	private final GlobalAlignment ga;
	/**
	 * Ungapped length of the global alignment; alignment columns beyond it mean a match runs past
	 * the end and wraps.
	 */
	private final int gaLength;
	private final SymbolSource mainSequence;
	private final int mainLength;
	private final Filter<ScatteredLocalAlignment> matchFilter; 

	/**
	 * Shared by every consumeAmplicon call, so a mate already counted for an earlier target is not
	 * added again to the on-target read totals.
	 */
	private final VisitedReadsTracker visitedReads;

	/**
	 * Running totals over all consumed targets, reported by summarizeClusterWithConsumedAmplicons;
	 * the filtered ones only include matches the filter accepts.
	 */
	private int totalAmpliconReadCount = 0;
	private int totalFilteredAmpliconReadCount = 0;
	private long totalAmpliconBaseCount = 0;	
	private long totalFilteredAmpliconBaseCount = 0;
	/**
	 * Union of all targets consumed so far, or null before the first one; used to find overlap
	 * between targets.
	 */
	private Region totalRegion = null;
	private boolean overlappingTargets = false;
	private boolean targetCrossingOrigin = false;
	
	public TargetRegionStatisticsCollector(MatchList matchList, 
			SymbolSource mainSequence,
			Filter<ScatteredLocalAlignment> matchFilter) {
		this.matchList = matchList;
		this.totalMatchCount = matchList.getMatchCount();
		this.totalReadCount = matchList.getReadCount();
		this.ga = matchList.getGlobalAlignment();
		this.gaLength = ga.getLength(false);
		this.mainSequence = mainSequence;
		this.mainLength = (int)mainSequence.getLength();
		this.matchFilter = matchFilter;
		// Sized from the match count, with two bits reserved per entry.
		this.visitedReads = new VisitedReadsTracker(totalMatchCount);
	}
	
	// Keeps two bits per match, one for each mate of a paired read.
	private static class VisitedReadsTracker {
		
		private final BitSet countedReads;
		
		public VisitedReadsTracker(int readCount) {
			countedReads = new BitSet(readCount * 2);
		}
		
		/**
		 * Bit index is readIndex*2+childIndex, so read 5, mate 1 maps to bit 11.
		 */
		public void visitRead(int readIndex, int childIndex) {
			checkChildIndex(childIndex);
			countedReads.set(readIndex * 2 + childIndex);
		}

		/**
		 * Only 0 and 1 are valid, since each read has at most two mates.
		 */
		private void checkChildIndex(int childIndex) {
			if (childIndex < 0)
				throw new IllegalArgumentException("Child index can't be less than zero");
			if (childIndex > 1)
				throw new IllegalArgumentException("Only paired reads are supported");
		}
		
		public boolean hasVisitedRead(int readIndex, int childIndex) {
			checkChildIndex(childIndex);
			return countedReads.get(readIndex * 2 + childIndex);
		}
	}
	
	/**
	 * Returns the target's summary with its filtered read count, filtered base count (bases in
	 * overlaps with earlier targets included), GC ratio and coverage, and as a side effect adds to
	 * the running totals and warns about origin crossing or overlap. On a circular sequence the
	 * region is linearized, merged and circularized back, so the intervals looped over are ordered
	 * and disjoint.
	 */
	public AmpliconSummary consumeAmplicon(Feature amplicon, Target<String> warningTarget) {
		Region linearRegion = mainSequence.isLinear() ? amplicon.getRegion() : RegionTools.getLinearized(amplicon.getRegion(), mainLength); 
		Region noOverlapRegion = RegionTools.getOrderedRegionWithoutOverlaps(linearRegion);
		Region ampliconRegion = mainSequence.isLinear() ? noOverlapRegion : RegionTools.getCircularized(noOverlapRegion, mainLength);
		int ampliconLength = (int) ampliconRegion.getSize();
		final boolean ampliconOnMinusStrand =  ampliconRegion.getStrand() == Region.Strand.MINUS; 
		assertNotCrossingOrigin(linearRegion, warningTarget);
		// Must run before totalRegion includes this target, which the call itself then adds, so
		// the intersection covers only earlier targets.
		Region intersection = getOverlapWithTotalRegion(ampliconRegion, warningTarget);
		
		int filteredReadCount = 0;
		// Fresh per target, so filteredReadCount counts each accepted mate once within this target
		// regardless of other targets.
		VisitedReadsTracker filteredVisitedReads = new VisitedReadsTracker(totalMatchCount);
		long filteredBaseCount = 0;
		// Offset of the current interval's first base within the target's concatenated intervals.
		int ampliconPosition = 0;
		CoverageData coverageData = new CoverageData(ampliconLength);
		
		for (Interval interval : ampliconRegion) {
			int intervalStartPos = interval.getFirstPos().getMin();
			int intervalEndPos = interval.getLastPos().getMax();
			MatchIntersection matches = 
					MatchListIntersections.mainRange(
							MatchListSession.forMatchList(matchList, ga, mainSequence),
							intervalStartPos,
							intervalEndPos);
			while(matches.findMatch(UnalignedEnds.EXCLUDE)) {
				ScatteredLocalAlignment match = (ScatteredLocalAlignment)matches.currentMatch();
				final boolean rejectedMatch = !matchFilter.doesInclude(match);
				
				final int matchAlignStart = matches.currentMatchAlignStart(UnalignedEnds.EXCLUDE);
				final int matchAlignEnd = matches.currentMatchAlignEnd(UnalignedEnds.EXCLUDE); 
				
				// The first set skips bases inside the overlap with earlier targets and feeds the
				// global totals, so overlapping bases are counted once; the Dup set keeps them all
				// for this target's own count. Both are indexed from the match's alignment start.
				BitSet observedReadNucleotides = new BitSet(matchAlignEnd-matchAlignStart);
				BitSet observedReadNucleotidesDup = new BitSet(matchAlignEnd-matchAlignStart);
				
				final List<Interval> overlapIntervals = CreateList.of();
				
				boolean paired = match instanceof PairedEndLocalAlignment;
				while (matches.findChildInCurrentMatch(UnalignedEnds.EXCLUDE)) {
					BasicLocalAlignment cla = (BasicLocalAlignment)matches.currentChild();
		
					// Zero-length children are skipped, so they neither count as reads nor add
					// overlap intervals.
					if (cla.getMainStartPosition() == cla.getMainEndPosition()) {
						continue;
					}
					
					int matchIndex = ((IndexSequenceLocator)matches.currentMatchLocator()).getIndex();
					int childIndex = matches.currentChildIndex();
					// In a paired match, children at or after the right alignment index belong to
					// the second mate: with right index 2, children 0 and 1 give 0, children 2 and
					// 3 give 1.
					int childIndex01 = paired && ((PairedEndLocalAlignment)match).getRightAlignmentIndex() <= childIndex ? 1 : 0;
					if (!visitedReads.hasVisitedRead(matchIndex, childIndex01)) {
						totalAmpliconReadCount++;
						if (!rejectedMatch)
							totalFilteredAmpliconReadCount++;
						visitedReads.visitRead(matchIndex, childIndex01);
					}
					if (!rejectedMatch && !filteredVisitedReads.hasVisitedRead(matchIndex, childIndex01)) {
						filteredReadCount++;
						filteredVisitedReads.visitRead(matchIndex, childIndex01);
					}
	
					// Wrapping by mainLength maps positions past the origin back: with mainLength
					// 1000, an end of 1050 becomes 50.
					int mainStartWrapped = cla.getMainStartPosition() % mainLength;
					int mainEndWrapped = cla.getMainEndPosition() % mainLength;
					// Each end is kept if it lies inside the interval, otherwise it is clamped to
					// the interval's bound.
					int overlapStartPos =
							mainStartWrapped >= intervalStartPos && mainStartWrapped < intervalEndPos ?
									mainStartWrapped : intervalStartPos;
					int overlapEndPos = 
							mainEndWrapped > intervalStartPos && mainEndWrapped <= intervalEndPos ?
									mainEndWrapped : intervalEndPos;
					// Start at or after end means the child wraps the origin: with mainLength
					// 1000, interval 0 to 1000 and child 950 to 1050, the pieces are 0 to 50 and
					// 950 to 1000.
					if (overlapStartPos >= overlapEndPos) {
						setObservedReadNucleotides(observedReadNucleotides, observedReadNucleotidesDup, overlapIntervals, intersection, matches, intervalStartPos, overlapEndPos);
						setObservedReadNucleotides(observedReadNucleotides, observedReadNucleotidesDup, overlapIntervals, intersection, matches, overlapStartPos, intervalEndPos);
					} else {
						setObservedReadNucleotides(observedReadNucleotides, observedReadNucleotidesDup, overlapIntervals, intersection, matches, overlapStartPos, overlapEndPos);
					}

				}
				// No child overlapped this interval, so the match adds no bases or coverage.
				if (overlapIntervals.isEmpty())
					continue;
				
				// Added before the filter check, so the unfiltered total includes rejected
				// matches.
				final int readBaseCount = observedReadNucleotides.cardinality();
				totalAmpliconBaseCount += readBaseCount;
	
				if (rejectedMatch)
					continue;
				
				totalFilteredAmpliconBaseCount += readBaseCount;
				
				filteredBaseCount += observedReadNucleotidesDup.cardinality();
				// Merging the collected pieces means each covered position gets one total
				// increment per match even if both mates cover it.
				final Region readRegion = RegionTools.getOrderedRegionWithoutOverlaps(new Region(overlapIntervals));
				
				final boolean reversed1;
				final boolean reversed2;
				int[] matchPositionsLeft = null;
				 int[] matchPositionsRight = null;
				 if (paired) {
					 final CompoundLocalAlignment leftAlignment = ((PairedEndLocalAlignment)match).getLeftLocalAlignment();
					 final CompoundLocalAlignment rightAlignment = ((PairedEndLocalAlignment)match).getRightLocalAlignment();
					 // XOR with the target strand makes orientation relative to the target, so a
					 // reverse read on a minus-strand target counts as forward.
					 reversed1 = ReverseTools.isReversed(leftAlignment) ^ ampliconOnMinusStrand;
					 reversed2 = ReverseTools.isReversed(rightAlignment) ^ ampliconOnMinusStrand;
					 // Start and end pairs per mate decide which mate's orientation applies at
					 // each position below.
					 matchPositionsLeft = createMatchPositions(leftAlignment);
					 matchPositionsRight = createMatchPositions(rightAlignment);
				 } else {
					 reversed1 = reversed2 = ReverseTools.isReversed(match.getBasicSequence()) ^ ampliconOnMinusStrand;
				 }
					
				 for (Interval readInterval : readRegion) {
					 int endPosition = (int) readInterval.getLastPos().getMax();
					 for (int i = (int) readInterval.getFirstPos().getMin()  ; i < endPosition; i++) {
						 // With a first interval of length 100 and a second starting at 500,
						 // position 510 gives offset 110; on a minus-strand target of length 300
						 // this flips to 189.
						 int posOnAmplicon = ampliconPosition - intervalStartPos + i;
								 int pos;
								 if (ampliconOnMinusStrand)
									 pos = ampliconLength-1-posOnAmplicon;
								 else
									 pos = posOnAmplicon;

								 coverageData.addTotal(pos);
								 if (paired) {
									 if (containsPosition(matchPositionsLeft, i)) {
										 addDirectionalCoverage(coverageData, pos, reversed1);
									 }
									 if (containsPosition(matchPositionsRight, i)) {
										 addDirectionalCoverage(coverageData, pos, reversed2);
									 }
									 
								 } else {
									 addDirectionalCoverage(coverageData, pos, reversed1);
								 }

							 }
					 }
				 
			}
			// Advanced by the interval length so offsets in the next interval continue after this
			// one.
			ampliconPosition += interval.getMaxLength();
		}
		double gc = TargetRegionsStatisticsTool.getGCRatio(mainSequence, ampliconRegion);
		return new AmpliconSummary(amplicon.getFeatureWithRegion(ampliconRegion), 
				filteredReadCount, 
				filteredBaseCount, 
				gc,
				coverageData);
	}

	private static void addDirectionalCoverage(CoverageData coverageData,
			int pos, boolean reversed) {
		if (reversed)
			coverageData.addReverse(pos);
		else
			coverageData.addForward(pos);
	}

	/**
	 * Flattens the children into start and end pairs: child k uses slots 2k and 2k+1.
	 */
	private static int[] createMatchPositions(CompoundLocalAlignment match) {
		 int numberOfPositions = match.getChildLocalAlignmentCount() * 2;
		 int[] matchPositions = new int[numberOfPositions];
		 for (int i = 0; i < numberOfPositions; i += 2) {
			 int childIndex = i/2;
			 matchPositions[i] = (int) match.getChildLocalAlignment(childIndex).getMainStartPosition();
			 matchPositions[i+1] = (int) match.getChildLocalAlignment(childIndex).getMainEndPosition();
		 }
		return matchPositions;
	}

	/**
	 * A child ending inside mainLength contains pos if start <= pos < end; a child ending past it
	 * wraps, so pos qualifies if at or after start or before the wrapped end. With mainLength 1000
	 * and child 950 to 1050, positions 960 and 30 both match.
	 */
	private boolean containsPosition(int[] matchPositions, int pos) {
		for (int i = 0; i < matchPositions.length; i+=2) {
			 int matchStart = (int) matchPositions[i];
			 int matchEnd = (int) matchPositions[i + 1];
			 if (matchStart <= pos && pos < matchEnd && matchEnd < mainLength) {
				 return true;
			 }
			 if ((matchStart <= pos || pos < matchEnd % mainLength) && matchEnd >= mainLength) {
				 return true;
			 }
		 }
		return false;
	}

	/**
	 * A multi-interval linearized region whose first start is at or after its last end wraps the
	 * origin; this only warns and sets the flag, and processing continues.
	 */
	private void assertNotCrossingOrigin(final Region linearRegion, final Target<String> warningTarget) {
		final long noIntervals = linearRegion.numIntervals();
		if (noIntervals > 1) {
			int start = (int)linearRegion.getIntervalAt(0).getFirstPos().getMin();
			int end = (int)linearRegion.getIntervalAt((int)noIntervals-1).getLastPos().getMax();
			if (start >= end) {
				warningTarget.put("Target region " + linearRegion.toString() + " crosses the origin. Due to this, the results may not be accurate.");
				targetCrossingOrigin = true;
			}
		}				
	}

	/**
	 * Returns the overlap with earlier targets, null for the first target; a non-empty overlap
	 * warns and sets the flag, and the target is then added to the union.
	 */
	private Region getOverlapWithTotalRegion(final Region region, final Target<String> warningTarget) {
		Region intersection = null;
		if (totalRegion != null) {
			intersection = totalRegion.getIntersection(region);
			if (intersection != null && intersection.getSize() != 0) {
				warningTarget.put("Regions in the target regions track are overlapping. Due to this, the reads mapping in the overlap " + intersection.toString() + " will contribute to the coverage of all targeted regions in the overlap.");
				overlappingTargets = true;
			}
			totalRegion = totalRegion.getUnion(region);
		} else {
			totalRegion = region;
		}
		return intersection;
	}

	/**
	 * Converts the main-sequence range to alignment columns before marking bases, and records the
	 * range so consumeAmplicon can build the read's covered region.
	 */
	private void setObservedReadNucleotides(BitSet observedReadNucleotides,
			BitSet observedReadNucleotidesDup,
			List<Interval> overlapIntervals,
			Region intersection,
			MatchIntersection matches,
			int overlapStartPos,
			int overlapEndPos) {
		setObservedReadNucleotides(observedReadNucleotides, observedReadNucleotidesDup, intersection, matches, 
				ga.getAlignmentPositionMain(false, overlapStartPos, true),
				ga.getAlignmentPositionMain(false, overlapEndPos, false));
		overlapIntervals.add(Interval.createSimple(overlapStartPos, overlapEndPos));
	}

	
	/**
	 * Marks every base of the current child into one set, with no overlap exclusion; -1 bounds
	 * mean the whole child.
	 */
	private void setObservedReadNucleotides(BitSet observedReadNucleotides, MatchIntersection matches) {
		setObservedReadNucleotides(observedReadNucleotides, observedReadNucleotides, null, matches, -1, -1);
	}
	
	/**
	 * Walks the child cursor from startPos, or from its own start when -1, and sets a bit, offset
	 * by the match's alignment start, for every column where the read has a residue. The first set
	 * skips positions inside the overlap region. For a match running past the alignment end the
	 * column is compared modulo gaLength, unless endPos is exactly gaLength.
	 */
	private void setObservedReadNucleotides(
			BitSet observedReadNucleotides, BitSet observedReadNucleotidesDup,
			Region intersection,
			MatchIntersection matches,
			int startPos,
			int endPos) {
		final int matchAlignStart = matches.currentMatchAlignStart(UnalignedEnds.EXCLUDE);
		final boolean wrapped = matches.currentMatchAlignEnd(UnalignedEnds.EXCLUDE) > gaLength;
		final boolean endsAtGaEnd = endPos == gaLength;
		GlobalCursor childCursor = matches.currentChildGlobalCursor(UnalignedEnds.EXCLUDE);
		if (startPos != -1) {
			childCursor.moveTo(startPos);
		}
		do {
			switch(childCursor.alignType()) {
			case GAP_RES:
			case RES_RES:
				observedReadNucleotidesDup.set(childCursor.alignPosition()-matchAlignStart);
				if (intersection == null || intersection.getSize() == 0 || !intersection.isInRegion(cursorMainPosition(childCursor), false))
					observedReadNucleotides.set(childCursor.alignPosition()-matchAlignStart);
					
			default:
				break;
			}
		} while(childCursor.next() && 
				(endPos == -1 || 
				(!wrapped && childCursor.alignPosition() < endPos) ||
				(wrapped && ((endsAtGaEnd && childCursor.alignPosition() < endPos) ||
						(!endsAtGaEnd && cursorAlignPosition(childCursor) < endPos)))));
	}
	
	private int cursorAlignPosition(GlobalCursor cursor) {
		return cursor.alignPosition() % gaLength;
	}
	
	private int cursorMainPosition(GlobalCursor cursor) {
		return ga.getMainPosition(false, cursor.alignPosition()) % mainLength;
	}
	
	/**
	 * Returns whole-list totals paired with the on-target totals gathered by consumeAmplicon,
	 * first for all matches and then for matches the filter accepts. Read counts come from the
	 * list sizes: 10 matches and 14 reads give 4 paired and 6 single matches, so 14 reads.
	 */
	public Pair<ClusterSummary, ClusterSummary> summarizeClusterWithConsumedAmplicons(String name) throws InterruptedException {
		
		final int pairedMatches = getReadCount()-getMatchCount();
		final int singleReads = getMatchCount()-pairedMatches;
		final int totalReads = pairedMatches * 2 + singleReads;
		int totalFilteredReads = 0;
		long totalBaseCount = 0;
		long totalFilteredBaseCount = 0;
		MatchIntersection matches = 
				MatchListIntersections.allMatches(
						MatchListSession.forMatchList(matchList, ga, mainSequence));
		while(matches.findMatch(UnalignedEnds.EXCLUDE)) {
			ScatteredLocalAlignment match = (ScatteredLocalAlignment)matches.currentMatch();
			
			// True when the filter rejects the match; only accepted matches add to the filtered
			// totals, a paired match counting as two reads.
			final boolean filteredMatch = !matchFilter.doesInclude(match);
			
			final int matchAlignStart = matches.currentMatchAlignStart(UnalignedEnds.EXCLUDE);
			final int matchAlignEnd = matches.currentMatchAlignEnd(UnalignedEnds.EXCLUDE);

			BitSet observedReadNucleotides = new BitSet(matchAlignEnd-matchAlignStart);
			
			if (!filteredMatch) {
				if (match instanceof PairedEndLocalAlignment)
					totalFilteredReads += 2;
				else
					totalFilteredReads++;
			}

			// Bits are shared across a match's children, so columns covered by both mates count
			// once.
			while (matches.findChildInCurrentMatch(UnalignedEnds.EXCLUDE)) {
				setObservedReadNucleotides(observedReadNucleotides, matches);
			}
			
			final int readBaseCount = observedReadNucleotides.cardinality();
			totalBaseCount += readBaseCount;
			
			if (!filteredMatch) {
				totalFilteredBaseCount += readBaseCount;
			}
		}
		
		return Pair.of(new ClusterSummary(name, 
				totalReads, totalAmpliconReadCount, 
				totalBaseCount, totalAmpliconBaseCount), 
				new ClusterSummary(name, 
				totalFilteredReads, totalFilteredAmpliconReadCount, 
				totalFilteredBaseCount, totalFilteredAmpliconBaseCount));

	}

	public int getMatchCount() {
		return totalMatchCount;
	}

	public int getReadCount() {
		return totalReadCount;
	}

	/**
	 * Set by consumeAmplicon once any target overlaps an earlier one.
	 */
	public boolean hasOverlappingTargets() {
		return overlappingTargets;
	}
	
	/**
	 * Set by consumeAmplicon once any target wraps the sequence origin.
	 */
	public boolean hasTargetsCrossingOrigin() {
		return targetCrossingOrigin;
	}

}
