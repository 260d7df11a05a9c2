/*
 * Serves statistical comparison items for a range from "Statistical Comparison" features, mapped
 * by StatisticalComparisonFeatureContainerTracklet. It also reports a value range for each numeric
 * field, taken from two maps of minimum and maximum values supplied at construction. getData
 * overrides the base session's hook and hands a ResultPart to the handler on the calling thread.
 * The feature query runs only when getResult is called.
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

class StatisticalComparisonTrackSessionImpl extends AbstractTrackSession<Iterator<StatisticalComparisonTrackItem>> implements StatisticalComparisonTrackSession {
	/**
	 * Keyed by the numeric field; these maps and maxValues are read but never changed here.
	 */
	private final Map<TagPropertyEnum<Double>,Double> minValues;
	private final Map<TagPropertyEnum<Double>,Double> maxValues;

	private static final Set<String> statisticalComparisonFeatureTypes = CreateSet.of("Statistical Comparison");
	private final FeatureSource featureSource;


	public StatisticalComparisonTrackSessionImpl(Executor executor, FeatureSource featureSource, Map<TagPropertyEnum<Double>,Double> minValues, Map<TagPropertyEnum<Double>,Double> maxValues, Tracklet<?> tracklet) {
		super((Tracklet) tracklet, Granularity.ONE, executor);
		this.minValues = minValues;
		this.maxValues = maxValues;
		this.featureSource = featureSource;
	}

	@Override
	public DoubleDouble getMinMaxIfKnown(TagPropertyEnum<Double> field) {
		// A range is returned only when the field has both a minimum and a maximum; a field
		// missing from either map gives null instead of a half-known pair.
		if(minValues.get(field)==null || maxValues.get(field)==null) {
			return null;
		}
		// Each call builds a new DoubleDouble from the two map values.
		return new DoubleDouble(minValues.get(field),maxValues.get(field));
	}

	@Override
	protected void getData(final int start, final int end, Activity activity, TrackSessionDataHandler<Iterator<StatisticalComparisonTrackItem>> handler, Executor executor) {
		ResultPart<Iterator<StatisticalComparisonTrackItem>> sessionResult = new ResultPart<Iterator<StatisticalComparisonTrackItem>>() {
			@Override
			public Iterator<StatisticalComparisonTrackItem> getResult() {
				// The query re-runs on every getResult call, so each call returns a new iterator
				// over the range.
				Iterator<Feature> features = featureSource.getFeatureIterator(statisticalComparisonFeatureTypes, start, end);
				return StatisticalComparisonFeatureContainerTracklet.featureToStatisticalComparisonTrackItemMappedIterator(features);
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
		// Progress is set to full before the hand-off, because the handler does the reading.
		activity.setProgress(1);
		handler.handleResult(sessionResult);
	}

	@Override
	public void close() {
		//nothing to do here
	}
}
