/*
 * Offers transcript ids through the same shape as GeneIdChooser, but ignores the given features
 * and answers each call with FeatureNameUtils.getTranscriptId, which tries id annotations before
 * the name.
 */
package com.zalvevio.api.genomics.base.rnaseq.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

public class TranscriptIdChooser {

	public TranscriptIdChooser(Iterable<? extends Feature> features) {
	}
	
	public String getTranscriptId(Feature f) {
		return FeatureNameUtils.getTranscriptId(f);
	}

	public static TranscriptIdChooser byTranscriptTrack(FeatureTrack transcriptTrack) {
		Iterable<? extends Feature> featureIterable = new FeatureTrackAsFeatureIterable(transcriptTrack);
		return new TranscriptIdChooser(featureIterable);
	}
	
}
