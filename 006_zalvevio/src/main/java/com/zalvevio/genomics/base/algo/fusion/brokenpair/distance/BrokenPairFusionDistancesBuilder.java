/*
 * Collects transcript features into per-chromosome, per-strand interval trees and hands them to a
 * BrokenPairFusionDistances. Callers call add for each transcript and then call finish once;
 * finish logs how many transcripts lacked a transcript id.
 */
package com.zalvevio.genomics.base.algo.fusion.brokenpair.distance;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.util.datastructures.IntervalTree;
import com.zalvevio.api.clc.util.datastructures.Segment;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.genomics.genomics.base.fusion.util.TranscriptUtils;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

class BrokenPairFusionDistancesBuilder {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Plugin, BrokenPairFusionDistancesBuilder.class);
	
	/**
	 * Filled lazily: the first transcript on a chromosome creates one tree for every strand value,
	 * each covering 0 to the chromosome length, so later lookups by strand always find a tree.
	 */
	private final Map<Chromosome, EnumMap<Region.Strand, IntervalTree>> chrToStrandToTranscripts = new HashMap<>();
	private int transcriptsCount = 0;
	private int missingTranscriptIdsCount = 0;
	
	public void add(Chromosome chr, Feature transcript) {
		++transcriptsCount;
		String transcriptId = TranscriptUtils.getTranscriptId(transcript);
		// Transcripts without an id are counted and skipped, and never enter a tree.
		if (transcriptId == null) {
			++missingTranscriptIdsCount;
			return;
		}
		EnumMap<Region.Strand, IntervalTree> transcriptToIntervals = chrToStrandToTranscripts.get(chr);
		if (transcriptToIntervals == null) {
			transcriptToIntervals = new EnumMap<>(Region.Strand.class);
			for (Region.Strand s : Region.Strand.values()) {
				transcriptToIntervals.put(s, new IntervalTree(0, chr.getLength()));
			}
			chrToStrandToTranscripts.put(chr, transcriptToIntervals);
		}
		BrokenPairFusionDistances.BrokenPairFusionTranscript brokenPairFusionTranscript = new BrokenPairFusionDistances.BrokenPairFusionTranscript(transcript);
		Segment s = new Segment(brokenPairFusionTranscript.getMin(), brokenPairFusionTranscript.getMax(), brokenPairFusionTranscript);
		// The segment goes into the tree for the transcript region's own strand, spanning its
		// lowest exon start to its highest exon end.
		transcriptToIntervals.get(transcript.getRegion().getStrand()).add(s);
	}
	
	public BrokenPairFusionDistances finish() {
		if (missingTranscriptIdsCount > 0) {
			LOGGER.warn("Out of " + transcriptsCount + " transcripts " + missingTranscriptIdsCount + " were missing a transcript id");
		}
		return new BrokenPairFusionDistances(chrToStrandToTranscripts);
	}
	
}
