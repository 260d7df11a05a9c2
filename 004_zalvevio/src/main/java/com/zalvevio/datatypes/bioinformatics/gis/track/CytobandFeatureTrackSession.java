/*
 * Serves cytobands for a requested range by querying a FeatureSource for "Cytoband" features and
 * having the BandFeatureContainerTracklet map each one to a Cytoband. getData overrides the base
 * session's hook and builds a ResultPart that holds only the range. It passes that part to the
 * handler straight away on the calling thread. The query itself runs lazily inside getResult.
 * Every part is marked complete and reports the requested start and end unchanged.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.bioinformatics.cytoband.Cytoband;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.BandTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Implementation of BandTrackSession using FeatureSource.
 */
class CytobandFeatureTrackSession extends AbstractTrackSession<Iterator<Cytoband>> implements BandTrackSession {

	/**
	 * The single type name used to filter the feature source; features of other types are never
	 * returned by this session.
	 */
	private static final Set<String> cytobandFeatureTypes = CreateSet.of("Cytoband");

	private final FeatureSource featureSource;
	private BandFeatureContainerTracklet tracklet;

	/**
	 * Constructs new CytobandFeatureTrackSession.
	 *
	 * @param executor            executor
	 * @param featureSource       feature source
	 * @param tracklet            tracklet which is used for building cytobands from features.
	 */
	public CytobandFeatureTrackSession(Executor executor, FeatureSource featureSource, BandFeatureContainerTracklet tracklet) {
		// The tracklet is both given to the base session, with Granularity.ONE, and stored here so
		// getResult can map features to cytobands.
		super(tracklet, Granularity.ONE, executor);
		this.featureSource = featureSource;
		this.tracklet = tracklet;
	}

    @Override
	protected void getData(final int start, final int end, Activity activity,
								 TrackSessionDataHandler<Iterator<Cytoband>> handler, Executor executor) {
		// Each call to getResult queries the source again, so the handler owns the returned
		// iterator and a second call starts over from the first feature.
		ResultPart<Iterator<Cytoband>> sessionResult = new ResultPart<Iterator<Cytoband>>() {
			@Override
			public Iterator<Cytoband> getResult() {
				//query feature source
				Iterator<Feature> features = featureSource.getFeatureIterator(cytobandFeatureTypes, start, end);
				return tracklet.featureToCytobandMappedIterator(features);
			}

			@Override
			public int getStart() {
				return start;
			}

			@Override
			public int getEnd() {
				return end;
			}

			@Override
			public boolean isComplete() {
				return true;
			}
		};
		// Progress is reported as finished before handing off, because the remaining work happens
		// only when the handler reads the result.
		activity.setProgress(1);
		handler.handleResult(sessionResult);
	}

	@Override
	public void close() {
		//nothing to do here
	}
}
