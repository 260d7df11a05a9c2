/*
 * Builds a new feature track from tracklets passed in through the TrackBuilder methods, using a
 * builder that matches the kind of the source track given to the constructor. The constructor
 * picks one of two inner builders, the add, put and cleanup calls forward to it, and finish
 * unwraps it again by type to produce the result. The source track is read for its genome and
 * expression type at construction and for its track type at finish.
 */
package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.ClcFactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.ExpressionComparisonTrack;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.ExpressionComparisonTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

/**
 * Track builder that builds a copy of a feature track, using a builder matching
 * the kind of the source track and keeping its track type.
 */
public class FeatureTrackCopyBuilder implements TrackBuilder<Feature, FeatureTrack, FeatureTracklet> {

	/**
	 * Holds either an ExpressionComparisonTrackBuilder or a plain FeatureTrackBuilder; finish
	 * tells them apart with instanceof, so any other builder kind would end in the exception
	 * there.
	 */
	private final TrackBuilder<Feature, ? extends FeatureTrack, FeatureTracklet> inner;
	/**
	 * Source track, kept only so that finish can give the new track the same track type.
	 */
	private final FeatureTrack feats;


	public FeatureTrackCopyBuilder(FeatureTrack featureTrack, String name) {
		// duplicate the source feature track.

		feats  = featureTrack;
		Genome genome = featureTrack.getGenome();
		// Expression comparison sources get a builder with the source's expression type, and every
		// other feature track gets a plain builder from the general track factory; both use the
		// given name and the source genome.
		if (featureTrack instanceof ExpressionComparisonTrack) {
			ExpressionComparisonTrack expressionComparisonTrack = (ExpressionComparisonTrack) featureTrack;
			ExpressionComparisonTrackBuilder expressionComparisonTrackBuilder = ClcFactoryManager.getInstance()
				.getClcTrackFactory()
				.createExpressionComparisonTrackBuilder(name, genome, expressionComparisonTrack.getExpressionType());
			inner = expressionComparisonTrackBuilder;
		} else {
			TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
			
				FeatureTrackBuilder featureTrackBuilder = trackFactory
					.createFeatureTrackBuilder(name, genome);
			
				inner = (TrackBuilder) featureTrackBuilder;
		}
	}

	/**
	 * When finished, extract tracks
	 */
	public FeatureTrack finish() {
		// The expression comparison case is checked first and finishes without a track type, while
		// the plain builder is finished with the source's track type.
		if (inner instanceof ExpressionComparisonTrackBuilder) {
			ExpressionComparisonTrackBuilder builder = (ExpressionComparisonTrackBuilder) inner;
			return builder.finish();
		}
		if (inner instanceof FeatureTrackBuilder) {
			FeatureTrackBuilder builder = (FeatureTrackBuilder) (Object) inner;
			return builder.finish((FeatureTrackType)feats.getTrackType());
		}
		// Reached only if inner matches neither builder type.
		throw new IllegalStateException();
	}

	/**
	 * Each builder call is forwarded unchanged to the inner builder, so tracklets land in
	 * whichever track finish later returns.
	 */
	@Override
	public void add(FeatureTracklet tracklet) {
		inner.add(tracklet);
	}

	@Override
	public void put(int index, FeatureTracklet tracklet) {
		inner.put(index, tracklet);
	}

	@Override
	public void putAtChromosomePosition(FeatureTracklet tracklet) {
		inner.putAtChromosomePosition(tracklet);
	}
	
	@Override
	public void cleanup() {
		inner.cleanup();
	}

	
}
