/*
 * Serves variants for a requested range by querying a FeatureSource for "Variant" features and
 * mapping them through VariantFeatureContainerTracklet's static mapper. getData overrides the base
 * session's hook: it wraps the query in a ResultPart and passes it to the handler on the calling
 * thread. Each call to getResult queries the source anew. Each part is marked complete and covers
 * exactly the requested range.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.VariantTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Implementation of VariantTrackSession implemented using {@link FeatureSource} and {@link VariantFeatureContainerTracklet}.
 *
 */
public class VariantFeatureTrackSession extends AbstractTrackSession<Iterator<Variant>> implements VariantTrackSession {

	/**
	 * The only feature type queried; variants stored under other type names are never returned.
	 */
	private static final Set<String> variantFeatureTypes = CreateSet.of("Variant");

	private final FeatureSource featureSource;

	/**
	 * Constructs new VariantFeatureTrackSession.
	 *
	 * @param executor            executor
	 * @param featureSource       feature source
	 * @param tracklet            tracklet of this session
	 */
	public VariantFeatureTrackSession(Executor executor, FeatureSource featureSource, Tracklet<?> tracklet) {
		// The tracklet is cast to the raw type so it fits the base session's generic constructor;
		// it is not kept in a field, because mapping uses a static method.
		super((Tracklet) tracklet, Granularity.ONE, executor);
		this.featureSource = featureSource;
	}

    @Override
	protected final void getData(final int start, final int end, Activity activity,
								 TrackSessionDataHandler<Iterator<Variant>> handler, Executor executor) {

		// The part carries only the range; the work happens later, when the handler calls
		// getResult.
		ResultPart<Iterator<Variant>> sessionResult = new ResultPart<Iterator<Variant>>() {
			@Override
			public Iterator<Variant> getResult() {
				//query feature source and map features to variants
				Iterator<Feature> features = featureSource.getFeatureIterator(variantFeatureTypes, start, end);
				return VariantFeatureContainerTracklet.featureToVariantMappedIterator(features);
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
		// Progress is already full when the handler is called, since nothing is computed on this
		// thread.
		activity.setProgress(1);
		handler.handleResult(sessionResult);
	}


	@Override
	public void close() {
		//nothing to do here
	}
}
