/*
 * Finds gene-fusion breakpoints chromosome by chromosome by overlapping mapped unaligned-end
 * matches with transcript features and feeding each hit into one shared FusionsBuilder. For each
 * overlap it takes the breakpoint position opposite to the base breakpoint, locates it on the
 * match, keys it by chromosome, gene and adjusted position, and records it with its transcript.
 * Only breakpoints close to an exon boundary are then classified (neighbour exons, backward
 * same-gene, overlapping antisense genes, same transcript) and counted as crossing reads. A
 * per-chromosome holder keeps each unaligned end from being counted twice for the same base
 * breakpoint and strand. The optional second pass over de novo transcripts shares that holder and
 * keeps only breakpoints the builder already knows as base breakpoints.
 */
package com.zalvevio.genomics.base.algo.fusion.fusion;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapElement;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SplicedLocalAlignment;
import com.zalvevio.api.genomics.genomics.base.fusion.util.BreakPointPosition;
import com.zalvevio.api.genomics.genomics.base.fusion.util.FusionGeneDetectionCommons;
import com.zalvevio.api.genomics.genomics.base.fusion.util.Transcript;
import com.zalvevio.api.genomics.genomics.base.fusion.util.TranscriptUtils;
import com.zalvevio.genomics.base.algo.fusion.algo.FusionGeneSettings;
import com.zalvevio.genomics.base.algo.fusion.breakpoint.BreakPoint;
import com.zalvevio.genomics.base.algo.fusion.breakpoint.BreakPointKey;
import com.zalvevio.genomics.base.algo.fusion.ue.UnalignedEnds;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;

public class FusionFinder {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, FusionFinder.class);

	private final Activity activity;
	/**
	 * When true, hits whose transcript is on the opposite strand to an intersecting base
	 * transcript are reported through recordOverlappingGenesFusion; when false that check is
	 * skipped entirely.
	 */
	private final boolean ignoreOverlapping;
	/**
	 * Used three ways: as the exon-boundary tolerance passed to the helper utilities, as the
	 * longest first or last splice segment that is skipped when placing a spliced breakpoint, and
	 * as the strict distance limit in findIntervalWith.
	 */
	private final int maxDistanceExon;
	/**
	 * Enables the second per-chromosome pass over de novo transcripts taken from the builder.
	 */
	private final boolean detectExoticFusions;
	private final boolean allowNovelExonBoundariesInBothGenes;
	private final Optional<SequenceComplexityEvaluator> complexityEvaluator;
	/**
	 * Null lets every transcript through; otherwise an overlap whose transcript fails the test is
	 * skipped with all its matches.
	 */
	private Predicate<Feature> transcriptPredicate = null;
	private static final int NO_INTERVAL = -1;

	public FusionFinder(Activity activity, boolean ignoreOverlapping, int maxDistanceExon, boolean detectExoticFusions, boolean allowNovelExonBoundariesInBothGenes, Optional<SequenceComplexityEvaluator> complexityEvaluator) {
		this.activity = activity;
		this.ignoreOverlapping = ignoreOverlapping;
		this.maxDistanceExon = maxDistanceExon;
		this.detectExoticFusions = detectExoticFusions;
		this.allowNovelExonBoundariesInBothGenes = allowNovelExonBoundariesInBothGenes;
		this.complexityEvaluator = complexityEvaluator;
	}

	/**
	 * Must be set before findFusions to affect it; passing null removes the filter.
	 */
	public void setTranscriptPredicate(Predicate<Feature> transcriptPredicate) {
		this.transcriptPredicate = transcriptPredicate;
	}

	/**
	 * Base breakpoints are recorded before any chromosome is scanned, so the builder already holds
	 * them when unaligned-end breakpoints are added and when the second pass asks
	 * baseBreakPointExists.
	 */
	public Fusions findFusions(final MatchTrack mappedUnalignedEnds, final FeatureTrack mRnaTrack, final UnalignedEnds unalignedEnds) {
		FusionsBuilder builder = new FusionsBuilder(complexityEvaluator, allowNovelExonBoundariesInBothGenes);
		builder.recordBaseBreakPointsFromUnalignedEnds(unalignedEnds);
		final Genome genome = mappedUnalignedEnds.getGenome();

		// The genome-wide match total weights each chromosome's child activity, e.g. a chromosome
		// with 250 of 1000 matches gets a 0.25 share of the progress.
		long totalMatches = 0;
		for(Chromosome chr : genome) {
			totalMatches += mappedUnalignedEnds.getTracklet(chr).asMatchList().getMatchCount();
		}

		for(Chromosome chr : genome){
			long matchesForChr = mappedUnalignedEnds.getTracklet(chr).asMatchList().getMatchCount();
			Activity chrActivity = activity.getChildActivity((double) matchesForChr / totalMatches);
			final FeatureTracklet mRnaTracklet = mRnaTrack.getTracklet(chr);
			final MatchTracklet mappedUnalignedEndsTracklet = mappedUnalignedEnds.getTracklet(chr);
			// Created once per chromosome and passed to both passes, so a read counted against a
			// base breakpoint and strand in the first pass is not counted again in the de novo
			// pass.
			UnalignedEndCountedHolder unalignedEndCountedHolder = new UnalignedEndCountedHolder();
			findFusionsForChromosome(mappedUnalignedEndsTracklet, mRnaTracklet, unalignedEnds, chr, builder, unalignedEndCountedHolder, true);
			if (detectExoticFusions) {
				//Second pass over de novo transcripts; the usage count of the de novo tracklet is cycled once it has been processed
				FeatureTracklet deNovoMrnaTracklet = null;
				try {
					// Unused breakpoints are pruned before the de novo transcripts for this
					// chromosome are requested from the builder.
					builder.removeUnusedBreakPoints();
					deNovoMrnaTracklet = builder.deNovoTranscriptsForChr(chr);
					// isFirstPass is false, so hits whose breakpoint key is not already a base
					// breakpoint are dropped in processUnalignedHit.
					findFusionsForChromosome(mappedUnalignedEndsTracklet, deNovoMrnaTracklet, unalignedEnds, chr, builder, unalignedEndCountedHolder, false);
				} finally {
					if (deNovoMrnaTracklet != null) {
						deNovoMrnaTracklet.increaseUsage();
						deNovoMrnaTracklet.decreaseUsage();
					}
				}
			}
			// Marks this chromosome's whole share complete even when it had no overlaps.
			chrActivity.setProgress(1);
		}

		Fusions result = builder.finish();
		return result;
	}

	/**
	 * Walks the transcript cursor and the match cursor together; each overlap element pairs one
	 * transcript feature with the matches overlapping it, which are handed to
	 * processUnalignedHits.
	 */
	private void findFusionsForChromosome(MatchTracklet tracklet, FeatureTracklet mrnaTracklet,
										  final UnalignedEnds unalignedEnds,
										  final Chromosome chr,
										  final FusionsBuilder builder,
										  final UnalignedEndCountedHolder unalignedEndCountedHolder,
										  boolean isFirstPass){
		TrackCursor<ScatteredLocalAlignment> matchCursor = tracklet.getCursor();
		TrackCursor<Feature> mrnaCursor = mrnaTracklet.getCursor();

		TrackOverlapIterator<Feature> it = new TrackOverlapIterator<>(mrnaCursor, matchCursor);
		for(; it.hasNext(); ){
			TrackOverlapElement<Feature> e = it.next();
			processUnalignedHits(chr, e, unalignedEnds, builder, unalignedEndCountedHolder, isFirstPass);
		}
	}

	private void processUnalignedHits(final Chromosome chr, TrackOverlapElement<Feature> o,
									  final UnalignedEnds unalignedEnds,
									  final FusionsBuilder builder,
									  final UnalignedEndCountedHolder unalignedEndCountedHolder,
									  final boolean isFirstPass) {
		// The iterator was built with a single secondary cursor, the match cursor, so index 0
		// holds the matches overlapping this transcript.
		Iterator<TrackItem<?>> matches = o.getOverlappingItems().get(0);

		TrackItem<Feature> transcriptFeatureTrackItem = o.getItem();
		Feature transcriptFeature = transcriptFeatureTrackItem.get();
		if (transcriptPredicate != null) {
			if (!transcriptPredicate.test(transcriptFeature)) {
				return;
			}
		}

		while(matches.hasNext()) {
			@SuppressWarnings("unchecked")
			TrackItem<ScatteredLocalAlignment> ti = (TrackItem<ScatteredLocalAlignment>) matches.next();
			ScatteredLocalAlignment match = ti.get();
			processUnalignedHit(transcriptFeatureTrackItem, chr, match, builder, unalignedEnds, unalignedEndCountedHolder, isFirstPass);
		}
	}

	/**
	 * The INDEX annotation ties the mapped unaligned-end sequence back to its base breakpoint; the
	 * cast throws if the annotation is missing or is not an Integer.
	 */
	private void processUnalignedHit(TrackItem<Feature> transcriptFeatureTrackItem, Chromosome chromosome, ScatteredLocalAlignment match, final FusionsBuilder builder,
									 final UnalignedEnds unalignedEnds,
									 final UnalignedEndCountedHolder unalignedEndCountedHolder, final boolean isFirstPass) {
		BasicSequence unalignedEndSequence = match.getBasicSequence();
		int index = (Integer) unalignedEndSequence.getAnnotation("INDEX");
		BreakPoint baseBreakPoint = unalignedEnds.getBaseBreakPointByIndex(index);

		Feature transcriptFeature = transcriptFeatureTrackItem.get();
		// Hits whose read orientation disagrees with the transcript strand are dropped before
		// anything is recorded.
		boolean matchingRead = isReadMatchingDirection(baseBreakPoint, unalignedEndSequence, transcriptFeature);
		if (!matchingRead) {
			return;
		}

		BreakPointPosition baseBreakPointPosition = baseBreakPoint.getBreakPointPosition();

		// The unaligned end lies on the other side of the junction, e.g. a base breakpoint at END
		// puts the unaligned-end breakpoint at BEGINNING of its match.
		BreakPointPosition unalignedBreakPointPosition = baseBreakPointPosition.opposite();
		int breakPoint = findBreakPoint(unalignedBreakPointPosition, match, transcriptFeature, maxDistanceExon);
		boolean closeToExonBoundary = FusionGeneDetectionCommons.isCloseToExonBoundary(unalignedBreakPointPosition, breakPoint, transcriptFeature, maxDistanceExon);

		// The key uses the adjusted position from TranscriptUtils, not the raw match coordinate,
		// so all hits that adjust to the same position, gene and side share one key.
		int adjustedBreakPoint = TranscriptUtils.adjustBreakPointToExon(unalignedBreakPointPosition, breakPoint, transcriptFeature, maxDistanceExon);
		String geneId = TranscriptUtils.getGeneIdOnTranscript(transcriptFeature);
		BreakPointKey unalignedEndBreakPointKey = new BreakPointKey(chromosome.getName(), geneId, adjustedBreakPoint, unalignedBreakPointPosition);
		BreakPointKey baseBreakPointKey = baseBreakPoint.getBreakPointKey();
		// Checked after the key is built because the test needs the full key; on the first pass
		// every direction-matching hit goes on.
		if (!isFirstPass && !builder.baseBreakPointExists(unalignedEndBreakPointKey)) {
			return;
		}
		// The breakpoint and its overlapping transcript are recorded whether or not it is close to
		// an exon boundary; only the classification and counting below require closeness.
		builder.addUnalignedEndBreakPointIfNotExists(unalignedEndBreakPointKey, adjustedBreakPoint, transcriptFeatureTrackItem, unalignedBreakPointPosition);
		Transcript ts = Transcript.fromFeature(transcriptFeature);
		builder.recordOverlappingTranscript(unalignedEndBreakPointKey,ts);

		if (closeToExonBoundary) {
			if (isNeighbourExons(baseBreakPoint, unalignedEndBreakPointKey, transcriptFeature)) {
				builder.recordNeighbourExons(baseBreakPointKey, unalignedEndBreakPointKey);
			}
			if (isBackwardSameGeneFusion(baseBreakPoint, unalignedEndBreakPointKey, transcriptFeature)) {
				builder.recordBackwardFusion(baseBreakPointKey, unalignedEndBreakPointKey);
			}
			if (ignoreOverlapping && isOverlappingGenesFusion(baseBreakPoint, unalignedEndBreakPointKey, ts)) {
				builder.recordOverlappingGenesFusion(baseBreakPointKey, unalignedEndBreakPointKey);
			}
			if (isSameTranscript(baseBreakPoint, unalignedEndBreakPointKey, ts)) {
				builder.recordSameTranscriptFusion(baseBreakPointKey, unalignedEndBreakPointKey);
			}
			Region.Strand transcriptStrand = transcriptFeature.getRegion().getStrand();
			// A read is counted once per base breakpoint, unaligned-end index and transcript
			// strand, even if it overlaps several transcripts or breakpoint keys.
			if (!isUnalignedEndMarked(baseBreakPoint, transcriptStrand, unalignedEndCountedHolder, index)) {
				builder.countBreakPointCrossingRead(baseBreakPointKey, unalignedEndBreakPointKey);
				markUnalignedEnd(baseBreakPoint, transcriptStrand, unalignedEndCountedHolder, index);
			} else {
				LOGGER.trace("Already counted unaligned end " + baseBreakPoint);
			}
			builder.recordUnalignedTranscript(unalignedEndBreakPointKey, ts);
		}
	}

	/**
	 * Accepts the hit when read reversal and strand agree together or differ together: e.g. base
	 * read forward, unaligned read reversed (differ) with base strand PLUS and transcript MINUS
	 * (differ) is accepted, while the same reads on a PLUS transcript are rejected.
	 */
	private boolean isReadMatchingDirection(BreakPoint baseBreakPoint, BasicSequence unalignedEndSequence, Feature transcriptFeature) {
		Region region = transcriptFeature.getRegion();
		Region.Strand unalignedStrand = region.getStrand();

		boolean baseReadReversed = (Boolean)unalignedEndSequence.getAnnotation("BASE_REVERSED");
		boolean unalignedReadReversed = ReverseTools.isReversed(unalignedEndSequence);
		Region.Strand baseReadTranscriptStrand = baseBreakPoint.getStrand();

		boolean matchingRead = (baseReadReversed == unalignedReadReversed && baseReadTranscriptStrand == unalignedStrand) ||
				(baseReadReversed != unalignedReadReversed && baseReadTranscriptStrand != unalignedStrand);
		return matchingRead;
	}

	//Instead of marking the unaligned end counted in the base break point itself
	//we hold on the mark here
	private static boolean isUnalignedEndMarked(BreakPoint baseBreakPoint, Region.Strand transcriptStrand, final UnalignedEndCountedHolder unalignedEndCountedHolder, int index) {
		return unalignedEndCountedHolder.isUnalignedEndCounted(baseBreakPoint, index, transcriptStrand);
	}

	private static void markUnalignedEnd(BreakPoint baseBreakPoint, Region.Strand transcriptStrand, final UnalignedEndCountedHolder unalignedEndCountedHolder, int index) {
		unalignedEndCountedHolder.markUnalignedEndCounted(baseBreakPoint, index, transcriptStrand);
	}

	/**
	 * On the minus strand the position is flipped, so a BEGINNING breakpoint is read from the
	 * match end coordinate; the spliced search is used only when there are at least two child
	 * alignments.
	 */
	private static int findBreakPoint(BreakPointPosition unalignedEndBreakPointPosition, ScatteredLocalAlignment match, Feature feature, int maxDistanceToExon) {
		BreakPointPosition positionAdjustedByStrand;
		if (Region.STRAND_MINUS == feature.getRegion().getStrand()) {
			positionAdjustedByStrand = unalignedEndBreakPointPosition.opposite();
		} else {
			positionAdjustedByStrand = unalignedEndBreakPointPosition;
		}
		if (match instanceof SplicedLocalAlignment && match.getChildLocalAlignmentCount() > 1) {
			return findBreakPointSpliced(positionAdjustedByStrand, match, maxDistanceToExon);
		} else {
			//what about matches that are not split but hang over the exon boundaries?
			return findBreakPointNotSpliced(positionAdjustedByStrand, match);
		}
	}

	/**
	 * Searches for the break point when a Match is actually a Spliced Match:
	 * 1) The breakpoint is taken to be at the start/end of the mapped match
	 * 2) This match may hang over a splice site (exon boundary).
	 * 3) There is a first/last splice segment (childMatch) that is shorter than the maximum exon distance for breakpoints ("maxDistanceToExon")
	 * 4) In that case, the break point is taken to be at the beginning/end of the second/second-last (childMatch), that is, the splice site (exon boundary).
	 */
	private static int findBreakPointSpliced(BreakPointPosition positionAdjustedByStrand, ScatteredLocalAlignment match, int maxDistanceToExon) {
		FusionGeneSettings.assertUseMaxDistanceToExonAsMaxDanglingSplicedRead();
		if (BreakPointPosition.BEGINNING == positionAdjustedByStrand) {
			BasicLocalAlignment firstChild = match.getChildLocalAlignment(0);
			// E.g. with maxDistanceToExon 10 and a first segment of 8 bases, the breakpoint moves
			// to the second segment's start, the splice site, instead of the match start.
			if (firstChild.getMatchLength() <= maxDistanceToExon) {
				BasicLocalAlignment secondChild = match.getChildLocalAlignment(1);
				return secondChild.getMainStartPosition();
			} else {
				return match.getMainStartPosition();
			}
		} else if (BreakPointPosition.END == positionAdjustedByStrand) {
			int childCount = match.getChildLocalAlignmentCount();
			// Reading the second-last child is in range because findBreakPoint sends only matches
			// with more than one child here.
			BasicLocalAlignment lastChild = match.getChildLocalAlignment(childCount - 1);
			if (lastChild.getMatchLength() <= maxDistanceToExon) {
				BasicLocalAlignment secondLastChild = match.getChildLocalAlignment(childCount - 2);
				return secondLastChild.getMainEndPosition();
			} else {
				return match.getMainEndPosition();
			}
		} else {
			throw new UnsupportedOperationException("Unexpected breakpoint position " + positionAdjustedByStrand);
		}
	}

	/**
	 * Searches for the break point when a match is NOT actually spliced:
	 * 1) The breakpoint is taken to be at the start/end of the mapped match without any config parameters
	 * 2) This match may hang over an exon boundary.
	 */
	private static int findBreakPointNotSpliced(BreakPointPosition positionAdjustedByStrand, ScatteredLocalAlignment match) {
		if (BreakPointPosition.BEGINNING == positionAdjustedByStrand) {
			return match.getMainStartPosition();
		} else if (BreakPointPosition.END == positionAdjustedByStrand) {
			return match.getMainEndPosition();
		} else {
			throw new UnsupportedOperationException("Unexpected breakpoint position " + positionAdjustedByStrand);
		}
	}

	/**
	 * A gene could be read in the opposite direction obtaining false backward fusions
	 */
	private boolean isBackwardSameGeneFusion(BreakPoint baseBreakPoint, BreakPointKey unalignedEndBreakPointKey, Feature transcriptFeature) {
		checkOrderedIntervals(transcriptFeature);
		BreakPointKey baseBreakPointKey = baseBreakPoint.getBreakPointKey();
		if (!isSameGeneAndChromosome(baseBreakPointKey, unalignedEndBreakPointKey)) {
			return false;
		}
		Region region = transcriptFeature.getRegion();
		int intervalIndexOfBase = findIntervalWith(region, baseBreakPointKey);
		if (-1 == intervalIndexOfBase) {
			return false;
		}
		int intervalIndexOfUnaligned = findIntervalWithExpectFound(region, unalignedEndBreakPointKey);
		if (-1 == intervalIndexOfUnaligned) {
			return false;
		}
		BreakPointPosition baseBreakPointPosition = baseBreakPoint.getBreakPointPosition();
		Region.Strand strand = region.getStrand();
		//When we set the breakpoint position to unaligned end on the beginning of the exon and we're on plus strand the exon with the breakpoint position should be after the exon of the base breakpoint
		//If this is not the case this is indicative of a backward fusion
		boolean backwardsIfUnalignedAfterBase = (BreakPointPosition.BEGINNING == baseBreakPointPosition && Region.Strand.PLUS == strand) ||
		//When we set the breakpoint position to unaligned end on the end of the exon and we're on the minus strand the exon with break point position should be before the exon of the base breakpoint
		//If this is not the case this is indicative of a backward fusion
				(BreakPointPosition.END == baseBreakPointPosition && Region.Strand.MINUS == strand);
		//out of order, non-scrambled
		if (backwardsIfUnalignedAfterBase) {
			return intervalIndexOfUnaligned >= intervalIndexOfBase;
		} else {
			return intervalIndexOfUnaligned <= intervalIndexOfBase;
		}
	}

	/**
	 * Where one of the breakpoints is overlapping a gene and the other is antisense strand to this gene.
	 */
	private boolean isOverlappingGenesFusion(BreakPoint baseBreakPoint, BreakPointKey unalignedEndBreakPointKey, Transcript unalignedTranscript) {
		String baseChromosome = baseBreakPoint.getChromosome();
		String unalignedChromosome = unalignedEndBreakPointKey.getChromosome();
		if (!baseChromosome.equals(unalignedChromosome)) {
			return false;
		}
		Transcript baseTranscript = baseBreakPoint.getTranscripts().get(0); // FIXME:multiple?
		if (!baseTranscript.getRegion().getStrand().equals(unalignedTranscript.getRegion().getStrand())
				&& baseTranscript.getRegion().isIntersecting(unalignedTranscript.getRegion())) {
			return true;
		}
		return false;
	}

	/**
	 * This can be due to the read being put in an incorrect order, while still retaining to the gene, with regard to the
	 * transcript/isoform.
	 */
	private boolean isSameTranscript(BreakPoint baseBreakPoint, BreakPointKey unalignedEndBreakPointKey, Transcript ts) {
		BreakPointKey baseBreakPointKey = baseBreakPoint.getBreakPointKey();
		if (!isSameGene(baseBreakPointKey, unalignedEndBreakPointKey)) {
			return false;
		}
		Collection<Transcript> baseTranscripts = baseBreakPoint.getTranscripts();
		for (Transcript baseTranscript : baseTranscripts) {
			if (ts.isSameTranscript(baseTranscript)) {
				return true;
			}
		}
		return false;
	}

	//does not consider intron distances
	private boolean isNeighbourExons(BreakPoint baseBreakPoint, BreakPointKey unalignedEndBreakPointKey, Feature transcriptFeature) {
		checkOrderedIntervals(transcriptFeature);
		BreakPointKey baseBreakPointKey = baseBreakPoint.getBreakPointKey();
		if (!isSameGeneAndChromosome(baseBreakPointKey, unalignedEndBreakPointKey)) {
			return false;
		}
		Region region = transcriptFeature.getRegion();
		int intervalIndexOfBase = findIntervalWith(region, baseBreakPointKey);
		if (-1 == intervalIndexOfBase) {
			return false;
		}
		int intervalIndexOfUnaligned = findIntervalWithExpectFound(region, unalignedEndBreakPointKey);
		if (-1 == intervalIndexOfUnaligned) {
			return false;
		}
		BreakPointPosition baseBreakPointPosition = baseBreakPoint.getBreakPointPosition();
		Region.Strand strand = region.getStrand();
		boolean neighbourIfUnalignedAfterBase = (BreakPointPosition.END == baseBreakPointPosition && Region.Strand.PLUS == strand) ||
				(BreakPointPosition.BEGINNING == baseBreakPointPosition && Region.Strand.MINUS == strand);
		if (neighbourIfUnalignedAfterBase) {
			return intervalIndexOfBase + 1 == intervalIndexOfUnaligned;
		} else {
			return intervalIndexOfBase == intervalIndexOfUnaligned + 1;
		}
	}

	private static boolean isSameGeneAndChromosome(BreakPointKey baseBreakPointKey, BreakPointKey unalignedEndBreakPointKey) {
		//cannot assume in-order chromosomes and genes
		String baseChromosome = baseBreakPointKey.getChromosome();
		String unalignedChromosome = unalignedEndBreakPointKey.getChromosome();
		if (!baseChromosome.equals(unalignedChromosome)) {
			return false;
		}
		return isSameGene(baseBreakPointKey, unalignedEndBreakPointKey);
	}

	/**
	 * A null base gene id never matches, so breakpoints without a gene are never treated as
	 * same-gene.
	 */
	private static boolean isSameGene(BreakPointKey baseBreakPointKey, BreakPointKey unalignedEndBreakPointKey) {
		String baseGene = baseBreakPointKey.getGeneId();
		String unalignedGene = unalignedEndBreakPointKey.getGeneId();
		return baseGene != null && baseGene.equals(unalignedGene);
	}

	private int findIntervalWithExpectFound(Region region, BreakPointKey breakPointKey) {
		int index = findIntervalWith(region, breakPointKey);
		if (index == -1) {
			LOGGER.warn("Expected to find an interval close to the breakpoint: " + breakPointKey + " vs " + region);
		}
		return index;
	}

	/**
	 * Returns the first interval whose start or end is strictly closer than maxDistanceExon to the
	 * breakpoint, e.g. with limit 5 an offset of 1003 matches an interval starting at 1000;
	 * earlier intervals win ties and -1 means none.
	 */
	private int findIntervalWith(Region region, BreakPointKey breakPointKey) {
		int numIntervals = region.numIntervals();
		int chromosomeOffset = breakPointKey.getChromosomeOffset();
		for (int i=0;i<numIntervals;i++) {
			Interval interval = region.getIntervalAt(i);
			int distanceToMin = Math.abs(chromosomeOffset - interval.getFirstPos().getMin());
			int distanceToMax = Math.abs(chromosomeOffset - interval.getLastPos().getMax());
			if (distanceToMin < maxDistanceExon || distanceToMax < maxDistanceExon) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * For plus strand (and for minus strand respectively) expect a non-scrambled order
	 */
	static void checkOrderedIntervals(Feature transcriptFeature) {
		Region region = transcriptFeature.getRegion();
		int numIntervals = region.numIntervals();
		int lastStartPoint = 0;
		for (int i=0;i<numIntervals;i++) {
			Interval interval = region.getIntervalAt(i);
			int min = interval.getFirstPos().getMin();
			if (min < lastStartPoint) {
				throw new IllegalStateException("Encountered intervals out-of-order in " + transcriptFeature);
			}
			lastStartPoint = min;
		}
	}

	/**
	 * Keyed by base breakpoint, each set holds the (unaligned-end index, transcript strand) pairs
	 * already counted for it; a breakpoint with no entry has nothing counted.
	 */
	private static class UnalignedEndCountedHolder {

		private final Map<BreakPoint, Set<CountedUnalignedKey>> map = new HashMap<>();

		public boolean isUnalignedEndCounted(BreakPoint baseBreakPoint, int index, Region.Strand transcriptStrand) {
			Set<CountedUnalignedKey> soFar = map.get(baseBreakPoint);
			CountedUnalignedKey countedKey = new CountedUnalignedKey(index, transcriptStrand);
			return soFar != null && soFar.contains(countedKey);
		}

		public void markUnalignedEndCounted(BreakPoint baseBreakPoint, int index, Region.Strand transcriptStrand) {
			CountedUnalignedKey countedKey = new CountedUnalignedKey(index, transcriptStrand);
			Set<CountedUnalignedKey> soFar = map.get(baseBreakPoint);
			if (soFar == null) {
				soFar = new HashSet<>();
				map.put(baseBreakPoint, soFar);
			}
			soFar.add(countedKey);
		}
	}

}
