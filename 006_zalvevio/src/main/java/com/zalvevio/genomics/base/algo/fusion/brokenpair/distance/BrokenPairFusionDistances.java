/*
 * Measures how many transcript-covered bases lie between a fusion-crossing breakpoint and a
 * broken-pair interval on the same chromosome. Transcripts are held per chromosome and strand in
 * interval trees, and each tree segment's value is a BrokenPairFusionTranscript with sorted exon
 * intervals plus sets of exon starts and ends. The public method narrows the candidates with a
 * widened tree query. The private helper then checks each candidate for an exon boundary at the
 * breakpoint and sums the covered length. Integer.MAX_VALUE marks no usable transcript.
 */
package com.zalvevio.genomics.base.algo.fusion.brokenpair.distance;

import com.zalvevio.api.clc.util.datastructures.IntervalTree;
import com.zalvevio.api.clc.util.datastructures.Segment;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.genomics.genomics.base.fusion.util.BreakPointPosition;
import com.zalvevio.genomics.base.algo.fusion.breakpoint.BreakPoint;
import com.zalvevio.genomics.base.algo.fusion.brokenpair.BrokenPairEndKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.collections.api.set.primitive.IntSet;
import org.eclipse.collections.api.set.primitive.MutableIntSet;
import org.eclipse.collections.impl.factory.primitive.IntSets;

public class BrokenPairFusionDistances {

	/**
	 * Both sentinels equal Integer.MAX_VALUE, so isValidDistance rejects a missing transcript and
	 * a missing overlap alike.
	 */
	public static final int NO_TRANSCRIPT = Integer.MAX_VALUE;
	public static final int NO_TRANSCRIPT_OVERLAP = Integer.MAX_VALUE;

	// Widens the range searched for transcripts around the breakpoints.
	private static final int SAFETY_MARGIN = 10;

	/**
	 * Keyed by chromosome, then strand; each tree segment spans one transcript from its lowest
	 * exon start to its highest exon end.
	 */
	private final Map<Chromosome, EnumMap<Region.Strand, IntervalTree>> chrToStrandToTranscripts;

	public BrokenPairFusionDistances(Map<Chromosome, EnumMap<Region.Strand, IntervalTree>> chrToStrandToTranscripts) {
		this.chrToStrandToTranscripts = chrToStrandToTranscripts;
	}

	/**
	 * Returns the distance along the mRNA between the fusion crossing
	 * breakpoint and the broken pair interval. The minimum distance over all
	 * transcripts on the breakpoint's strand is returned. If no transcript
	 * has an exon boundary at the fusion crossing breakpoint and overlaps the
	 * broken pair interval, Integer.MAX_VALUE is returned.
	 *
	 * @param fusionCrossingBreakPoint the fusion crossing breakpoint
	 * @param fusionSpanningBreakPoint the interval of the broken pairs
	 * @return the smallest mRNA distance, or Integer.MAX_VALUE if none was found
	 */
	public int getMrnaDistance(BreakPoint fusionCrossingBreakPoint, BrokenPairEndKey fusionSpanningBreakPoint) {
		Chromosome chr = fusionSpanningBreakPoint.getChromosome();
		String fcChr = fusionCrossingBreakPoint.getChromosome();
		String fsChr = chr.getName();
		if (!fcChr.equals(fsChr)) {
			throw new IllegalArgumentException("The chromosomes must be the same, got " + fcChr + " vs " + fsChr);
		}
		int fcBreakPoint = fusionCrossingBreakPoint.getBreakPoint();
		int fsStart = fusionSpanningBreakPoint.getStartPosition();
		int fsEnd = fusionSpanningBreakPoint.getEndPosition();
		// The combined span runs from the lower of breakpoint and interval start to the higher of
		// breakpoint and interval end; breakpoint 200 with interval 350-380 gives 200-380.
		int minBreakPoint = Math.min(fcBreakPoint, fsStart);
		int maxBreakPoint = Math.max(fcBreakPoint, fsEnd);

		Region.Strand fcStrand = fusionCrossingBreakPoint.getStrand();
		
		int bestSoFar = Integer.MAX_VALUE;
		BreakPointPosition bpPosition = fusionCrossingBreakPoint.getBreakPointPosition();
		// END on the plus strand or BEGINNING on the minus strand means the breakpoint must equal
		// an exon end; every other combination requires it to equal an exon start.
		boolean requireFusionCrossingBreakPointAtMaxOfInterval = 
			(BreakPointPosition.END == bpPosition && Region.Strand.PLUS == fcStrand) ||
			(BreakPointPosition.BEGINNING == bpPosition && Region.Strand.MINUS == fcStrand);

		EnumMap<Region.Strand, IntervalTree> transcriptIds = chrToStrandToTranscripts.get(chr);
		if (transcriptIds == null) {
			return NO_TRANSCRIPT;
		} 
		IntervalTree forStrand = transcriptIds.get(fcStrand);
		if (forStrand == null) {
			return NO_TRANSCRIPT;
		}
		// Widens the query by 10 on each side, clamped to 0 and the chromosome length, so 200-380
		// becomes 190-390.
		int maxValue = Math.min(chr.getLength(), maxBreakPoint + SAFETY_MARGIN);
		int minValue = Math.max(0, minBreakPoint - SAFETY_MARGIN);
		List<Segment> possibleTranscripts = forStrand.getSegmentsOverlapping(new Segment(minValue, maxValue));
		for (Segment segment : possibleTranscripts) {
			// Make a quick check if it is overlapping
			int min = segment.getStart();
			// Candidates that touch only the margin are dropped here, before the costlier
			// per-transcript check.
			if (maxBreakPoint < min) {
				continue;
			}
			int max = segment.getEnd();
			if (max < minBreakPoint) {
				continue;
			}
			BrokenPairFusionTranscript transcript = (BrokenPairFusionTranscript) segment.getValue();
			int mrnaDistance = getMrnaDistance(fcBreakPoint, fsStart, fsEnd, 
					requireFusionCrossingBreakPointAtMaxOfInterval, transcript);
			if (mrnaDistance < bestSoFar) {
				bestSoFar = mrnaDistance;
			}
		}
		return bestSoFar;
	}

	public static boolean isValidDistance(int distance) {
		return NO_TRANSCRIPT_OVERLAP != distance;
	}

	// Sums the transcript-covered length between the breakpoint and the broken pair interval.
	private static int getMrnaDistance(int fcBreakPoint, int fsStart, int fsEnd, 
			boolean requireFusionCrossingBreakPointAtMaxOfInterval, 
			BrokenPairFusionTranscript transcript) {
		int sumDistance = 0;
		int distanceFrom;
		int distanceTo;
		// The measured stretch runs from the breakpoint to the interval start when the interval
		// lies after the breakpoint, and otherwise from the interval end to the breakpoint.
		if (fsStart > fcBreakPoint) {
			distanceFrom = fcBreakPoint;
			distanceTo = fsStart;
		} else {
			distanceFrom = fsEnd;
			distanceTo = fcBreakPoint;
		}
		if ((requireFusionCrossingBreakPointAtMaxOfInterval && transcript.endPositions.contains(fcBreakPoint)) ||
				!requireFusionCrossingBreakPointAtMaxOfInterval && transcript.startPositions.contains(fcBreakPoint)) {
			boolean overlapsWithFusionSpanning = false;
				
			// Relies on intervals sorted by start: exons ending before the stretch are skipped,
			// and the loop stops at the first exon starting after it. Each visited exon adds its
			// overlap with the stretch. For exons 100-200 and 300-400, breakpoint 200 (an exon
			// end) and interval 350-380, the stretch is 200-350. The first exon adds 0 and the
			// second adds 50, and the second overlaps the interval, so 50 is returned.
			for (TranscriptInterval interval : transcript.intervals) {
				int from = interval.getFrom();
				int to = interval.getTo();
				// Strict comparisons: an exon that only touches the interval at one coordinate
				// does not count as overlap.
				if (from < fsEnd && fsStart < to) {
					overlapsWithFusionSpanning = true;
				}
				if (to < distanceFrom) {
					continue;
				}
				if (distanceTo < from) {
					break;
				}
				if (from <= distanceFrom && distanceTo <= to) {
					sumDistance += distanceTo - distanceFrom;
				} else if (from <= distanceFrom && distanceFrom <= to) {
					sumDistance += to - distanceFrom;
				} else if (from <= distanceTo && distanceTo <= to) {
					sumDistance += distanceTo - from;
				} else {
					sumDistance += to - from;
				}
			}
			if (overlapsWithFusionSpanning) {
				return sumDistance;
			} else {
				return Integer.MAX_VALUE;
			}
		}
		return Integer.MAX_VALUE;
	}
	
	/**
	 * Precomputed view of one transcript: exons sorted by start for the ordered walk, and start
	 * and end sets so the boundary test is a set lookup; getMin and getMax give the tree segment
	 * bounds.
	 */
	static class BrokenPairFusionTranscript {
		private static final Comparator<TranscriptInterval> TRANSCRIPT_INTERVAL_COMPARATOR = Comparator.comparingInt(TranscriptInterval::getFrom);
		final List<TranscriptInterval> intervals;
		final IntSet startPositions;
		final IntSet endPositions;
		
		BrokenPairFusionTranscript(Feature transcript) {
			List<TranscriptInterval> intervals = new ArrayList<>();
			MutableIntSet startPositions = IntSets.mutable.empty();
			MutableIntSet endPositions = IntSets.mutable.empty();
			Region region = transcript.getRegion();
			for (Interval interval : region) {
				TranscriptInterval transcriptInterval = new TranscriptInterval(interval);
				intervals.add(transcriptInterval);
				startPositions.add(transcriptInterval.getFrom());
				endPositions.add(transcriptInterval.getTo());
			}
			Collections.sort(intervals, TRANSCRIPT_INTERVAL_COMPARATOR);
			this.intervals = intervals;
			this.startPositions = startPositions.toImmutable();
			this.endPositions = endPositions.toImmutable();
		}
		
		int getMin() {
			return startPositions.min();
		}

		int getMax() {
			return endPositions.max();
		}
	}	
}
