/*
 * Turns broken-pair fusions into a feature track on the match track's genome, with one tracklet
 * per chromosome. The fusions are first copied to a list so each keeps a stable index, and that
 * index becomes part of its feature name. For every chromosome, each fusion with fusion-crossing
 * reads adds a feature for whichever of its two ends lies on that chromosome. Each feature carries
 * read counts and any recorded distance bounds. Progress is reported after each chromosome.
 */
package com.zalvevio.genomics.base.algo.fusion.brokenpair;

import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.genomics.genomics.base.fusion.util.ProgressCallback;

import java.util.ArrayList;
import java.util.List;

public class BrokenPairFusionsTrackGenerator {
	/**
	 * Tag appended to the match track's name to name the output track; the remaining constants are
	 * the feature name prefix and the annotation keys.
	 */
	public static final String TAG = "Broken pairs";
	public static final String NAME_PREFIX = "brokenpairfusion-";
	public static final String SPANNING_READS_ANNOTATION = "Spanning reads";
	public static final String CROSSING_READS_ANNOTATION = "Crossing reads";
	public static final String MIN_ACCEPTED_DISTANCE = "Min accepted paired read distance";
	public static final String MAX_ACCEPTED_DISTANCE = "Max accepted paired read distance";
	public static final String MIN_REJECTED_DISTANCE = "Min rejected paired read distance";
	public static final String MAX_REJECTED_DISTANCE = "Max rejected paired read distance";

	private final ProgressCallback progressCallback;

	public BrokenPairFusionsTrackGenerator(ProgressCallback progressCallback) {
		this.progressCallback = progressCallback;
	}

	/**
	 * Rescans the whole fusion list once per chromosome, so work grows with chromosomes times
	 * fusions. Fusions without fusion-crossing reads produce no feature at all. A fusion whose two
	 * ends lie on the same chromosome yields two features there with the same name, since both use
	 * its list index.
	 */
	public FeatureTrack generateBrokenPairFusionTrack(BrokenPairFusions brokenPairFusions, MatchTrack matchTrack) {
		Genome genome = matchTrack.getGenome();
		TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
		String trackName = AlgoOutputNamingTools.createExtraTaggedName(matchTrack.getName(), TAG);
		FeatureTrackBuilder ftb = trackFactory.createFeatureTrackBuilder(trackName, genome);
		
		// Transform the structure to a list for indexed access
		List<BrokenPairFusion> bpFusions = new ArrayList<>(brokenPairFusions.getCount());
		for (BrokenPairFusion bpFusion : brokenPairFusions) {
			bpFusions.add(bpFusion);
		}
		
		// Counts finished chromosomes for progress; with a genome of 4 chromosomes the callback
		// receives 0.25, 0.5, 0.75 and 1.0.
		int chromosomeIndex = 0;
		for (Chromosome chr : genome) {
			FeatureTrackletBuilder ftlb = trackFactory.createFeatureTrackletBuilder(chr);
			for (int index = 0; index < bpFusions.size(); index++) {
				BrokenPairFusion bpFusion = bpFusions.get(index);
				if (bpFusion.hasFusionCrossingReads()) {
					BrokenPairEndKey lhsKey = bpFusion.getLhsKey();
					if (lhsKey.getChromosome().equals(chr)) {
						addFeature(bpFusion, lhsKey, ftlb, index);
					}
					BrokenPairEndKey rhsKey = bpFusion.getRhsKey();
					if (rhsKey.getChromosome().equals(chr)) {
						addFeature(bpFusion, rhsKey, ftlb, index);
					}
				}
			}
			// Every chromosome gets a tracklet, even when no feature lands on it.
			FeatureTracklet tracklet = ftlb.finish();
			ftb.add(tracklet);
			chromosomeIndex++;
			progressCallback.setProgress(1.0 * chromosomeIndex / genome.size());
		}
		FeatureTrack track = ftb.finish();
		return track;
	}

	/**
	 * Builds one feature over the end's start-to-end region with undefined strand, named from the
	 * fusion's list index, so index 7 gives brokenpairfusion-7.
	 */
	private void addFeature(BrokenPairFusion bpFusion, BrokenPairEndKey key, FeatureTrackletBuilder ftlb, int index) {
		Region region = new Region(key.getStartPosition(), key.getEndPosition(), Region.Strand.UNDEFINED);
		Feature feature = new Feature(NAME_PREFIX + index, region);
		feature.addAnnotation(SPANNING_READS_ANNOTATION, bpFusion.getCount());
		feature.addAnnotation(CROSSING_READS_ANNOTATION, bpFusion.getFusionCrossingReadCount());
		// Integer.MAX_VALUE for a minimum and Integer.MIN_VALUE for a maximum are read as no
		// distance recorded, so those annotations are left out rather than written as extreme
		// values.
		int minAcceptedDistance = bpFusion.getMinAcceptedDistance();
		if (Integer.MAX_VALUE != minAcceptedDistance) {
			feature.addAnnotation(MIN_ACCEPTED_DISTANCE, minAcceptedDistance);
		}
		int maxAcceptedDistance = bpFusion.getMaxAcceptedDistance();
		if (Integer.MIN_VALUE != maxAcceptedDistance) {
			feature.addAnnotation(MAX_ACCEPTED_DISTANCE, maxAcceptedDistance);
		}
		int minRejectedDistance = bpFusion.getMinRejectedDistance();
		if (Integer.MAX_VALUE != minRejectedDistance) {
			feature.addAnnotation(MIN_REJECTED_DISTANCE, minRejectedDistance);
		}
		int maxRejectedDistance = bpFusion.getMaxRejectedDistance();
		if (Integer.MIN_VALUE != maxRejectedDistance) {
			feature.addAnnotation(MAX_REJECTED_DISTANCE, maxRejectedDistance);
		}
		ftlb.add(feature);
	}

}
