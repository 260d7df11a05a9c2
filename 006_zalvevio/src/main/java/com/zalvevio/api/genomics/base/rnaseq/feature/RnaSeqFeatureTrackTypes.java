/*
 * Classifies a feature track by comparing its track type by name: GENE marks a gene track, MRNA or
 * MRNA_LIKE a transcript track.
 */
package com.zalvevio.api.genomics.base.rnaseq.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

public class RnaSeqFeatureTrackTypes {

	public static boolean isGeneTrack(FeatureTrack featureTrack) {
		TrackType<Feature> trackType = featureTrack.getTrackType();
		return FeatureTrackType.GENE.equalName(trackType);
	}

	public static boolean isTranscriptTrack(FeatureTrack featureTrack) {
		TrackType<Feature> trackType = featureTrack.getTrackType();
		return FeatureTrackType.MRNA.equalName(trackType) || FeatureTrackType.MRNA_LIKE.equalName(trackType);
	}

	/**
	 * Gene tracks map to the gene-level view and transcript tracks to the transcript-level view;
	 * any other type throws IllegalArgumentException naming it.
	 */
	public static ExpressionView.View getViewFromTrack(FeatureTrack featureTrack) throws IllegalArgumentException {
		if (isGeneTrack(featureTrack)) {
			return ExpressionView.View.GENE_LEVEL;
		} else if (isTranscriptTrack(featureTrack)) {
			return ExpressionView.View.TRANCRIPT_LEVEL;
		}
		throw new IllegalArgumentException("Unexpected track type " + featureTrack.getTrackType());
	}
	
}
