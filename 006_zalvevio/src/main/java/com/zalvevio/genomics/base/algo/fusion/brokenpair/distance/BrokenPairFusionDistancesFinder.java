/*
 * Builds a BrokenPairFusionDistances from an mRNA track. It walks every chromosome of the track's
 * genome and passes each transcript feature in that chromosome's tracklet to the builder, then
 * finishes the builder.
 */
package com.zalvevio.genomics.base.algo.fusion.brokenpair.distance;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.genomics.genomics.base.fusion.util.ProgressCallback;

import java.util.Iterator;

public class BrokenPairFusionDistancesFinder {

	private final ProgressCallback progressCallback;

	public BrokenPairFusionDistancesFinder(ProgressCallback progressCallback) {
		this.progressCallback = progressCallback;
	}
	
	public BrokenPairFusionDistances getDistances(FeatureTrack mrnaTrack) {
		BrokenPairFusionDistancesBuilder builder = new BrokenPairFusionDistancesBuilder();
		Genome genome = mrnaTrack.getGenome();
		int chromosomeIndex = 0;
		for (Chromosome chr : genome) {
			FeatureTracklet tracklet = mrnaTrack.getTracklet(chr);
			Iterator<Feature> iterator = tracklet.asFeatureIterable().getFeatureIterator();
			while (iterator.hasNext()) {
				Feature transcript = iterator.next();
				builder.add(chr, transcript);
			}
			// Progress is the fraction of chromosomes done, so after 3 of 12 it is 0.25.
			++chromosomeIndex;
			progressCallback.setProgress(1.0 * chromosomeIndex / genome.size());
		}
		// Transcripts lacking an id were dropped by the builder, which logs a warning here when
		// any were missing.
		BrokenPairFusionDistances distances = builder.finish();
		return distances;
	}
	
}
