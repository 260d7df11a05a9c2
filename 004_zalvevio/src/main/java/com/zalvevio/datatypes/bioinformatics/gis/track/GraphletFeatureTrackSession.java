/*
 * Serves graphlets for a requested range from a FeatureSource filtered by a caller-supplied set of
 * feature types. getData overrides the base session's hook: it builds a ResultPart and hands it to
 * the handler on the calling thread, with progress already set to full. The part's result is an
 * Iterable, and each call to its iterator() runs a new query. That query's features are mapped one
 * by one through GraphletFeatureContainerTracklet.fromSerializedFeature as the caller advances.
 * getValueFormatString reads the format from the track's properties.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.GraphletTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Implementation of GraphletTrackSession using FeatureSource.
 */
public class GraphletFeatureTrackSession extends AbstractTrackSession<Iterable<Graphlet>> implements GraphletTrackSession {
	/**
	 * Feature types passed to every query; unlike the other feature sessions these are not fixed,
	 * so one class can serve any set of graphlet feature types.
	 */
	protected final Set<String> featureTypes;
	protected final FeatureSource featureSource;

	/**
	 * Constructs new GraphletFeatureTrackSession.
	 *
	 * @param executor executor
	 * @param featureSource feature source
	 * @param featureTypes feature types to query
	 * @param tracklet tracklet of this session
	 */
	public GraphletFeatureTrackSession(Executor executor, FeatureSource featureSource, Set<String> featureTypes, Tracklet<?> tracklet) {
		super((Tracklet) tracklet, Granularity.ONE, executor);
		this.featureSource = featureSource;
		this.featureTypes = featureTypes;
	}

	@Override
	public String getValueFormatString() {
		// When the track sets no "item format" property, the default "%,.2f" gives grouped digits
		// and two decimals; in an English locale 12345.678 becomes "12,345.68".
		return getTracklet().getTrack().getTrackProperty("item format", String.class, "%,.2f");
	}

	@Override
	protected final void getData(final int start, final int end, Activity activity,
								 TrackSessionDataHandler<Iterable<Graphlet>> handler, Executor executor) {
		ResultPart<Iterable<Graphlet>> sessionResult = new ResultPart<Iterable<Graphlet>>() {
			@Override
			public Iterable<Graphlet> getResult() {
				//query feature source and map features to graphlets
				return new Iterable<Graphlet>() {
					@Override
					public Iterator<Graphlet> iterator() {
						// The mapping is lazy, so each feature is turned into a graphlet only when
						// next is called on the mapped iterator.
						return IteratorTools.getMappedIterator(featureSource.getFeatureIterator(featureTypes, start, end),
								new Mapper<Feature, Graphlet>() {
									@Override
									public Graphlet getMappingOf(Feature f) {
										return GraphletFeatureContainerTracklet.fromSerializedFeature(f);
									}
								});
					}
				};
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
		// Nothing is computed before the hand-off, so progress goes straight to full.
		activity.setProgress(1);
		handler.handleResult(sessionResult);
	}

	@Override
	public void close() {
		//nothing to do here
	}
}
