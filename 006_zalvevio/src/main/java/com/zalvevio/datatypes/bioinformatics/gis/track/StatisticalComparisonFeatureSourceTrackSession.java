/*
 * Serves statistical comparison items at single-position granularity from a feature source,
 * together with the per-property bounds passed in by the tracklet that creates it. A range request
 * is answered at once: getData builds a result part, sets progress to 1 and hands the part to the
 * handler in the same call. The feature query only runs when getResult is called. It asks the
 * source for "Statistical Comparison" features between start and end and maps them back to items.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.StatisticalComparisonTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

class StatisticalComparisonFeatureSourceTrackSession extends AbstractTrackSession<Iterator<StatisticalComparisonTrackItem>> implements StatisticalComparisonTrackSession {

	private final Map<TagPropertyEnum<Double>,Double> minMap;
	private final Map<TagPropertyEnum<Double>,Double> maxMap;

	private static final Set<String> FEATURE_TYPES = CreateSet.of("Statistical Comparison");

	private final FeatureSource featureSource;

	public StatisticalComparisonFeatureSourceTrackSession(Executor executor, FeatureSource featureSource, Map<TagPropertyEnum<Double>,Double> minMap, Map<TagPropertyEnum<Double>,Double> maxMap, Tracklet<?> tracklet) {
		super((Tracklet)tracklet, Granularity.ONE, executor);
		this.minMap = minMap;
		this.maxMap = maxMap;
		this.featureSource = featureSource;
	}

	/**
	 * Returns null when either bound is absent for the property. Values from the tracklet may be 0
	 * and 0 when it had no items, or NaN after a restore that lacked them.
	 */
	public DoubleDouble getMinMaxIfKnown(TagPropertyEnum<Double> property) {
		if (minMap.get(property) == null || maxMap.get(property) == null)
			return null;

		return new DoubleDouble(minMap.get(property), maxMap.get(property));
	}

	/**
	 * The part always reports itself complete, so the handler gets exactly one result per request
	 * and no further parts follow.
	 */
	protected void getData(final int start, final int end, Activity activity, TrackSessionDataHandler<Iterator<StatisticalComparisonTrackItem>> handler, Executor executor) {
		ResultPart<Iterator<StatisticalComparisonTrackItem>> rp = new ResultPart<Iterator<StatisticalComparisonTrackItem>>() {
			public Iterator<StatisticalComparisonTrackItem> getResult() {
				Iterator<Feature> featureIterator = featureSource.getFeatureIterator(FEATURE_TYPES, start, end);
				return StatisticalComparisonFeatureContainerTracklet.featureToStatisticalComparisonTrackItemMappedIterator(featureIterator);
			}

			public int getStart() {
				return start;
			}

			public int getEnd() {
				return end;
			}

			public boolean isComplete() {
				return true;
			}

		};
		activity.setProgress(1.);
		handler.handleResult(rp);
	}

	/**
	 * The session holds nothing of its own to release; the feature source belongs to the
	 * tracklet's container.
	 */
	public void close() {
	}

}
