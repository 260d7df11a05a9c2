/*
 * Counts features of a set of types in fixed-size buckets along a tracklet, where the bucket size
 * is the session's granularity level. getCounts walks the buckets between the granularity floor of
 * start and the ceil of end, and asks the feature source for each bucket's count. The asynchronous
 * getData runs that work on the given executor and passes either the result or a wrapped error to
 * the handler. The maximum bucket count over the whole tracklet is computed on first request and
 * cached in maxCount.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation.EagerResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractCountTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;

import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Keeps count of elements of given feature types
 */
class FeatureCountTrackSession extends AbstractCountTrackSession {

	private final FeatureSource featureSource;
	private final Set<String> featureTypes;
	/**
	 * -1 means not computed yet; a computed maximum is never below 0 because computeMaxCount
	 * starts from 0.
	 */
	private int maxCount = -1;

	public FeatureCountTrackSession(Executor pool, FeatureSource featureSource, Set<String> featureTypes, Tracklet<?> oop, Granularity granularity) {
		super(oop, granularity, pool);
		this.featureSource = featureSource;
		this.featureTypes = featureTypes;
	}
	
	public FeatureCountTrackSession(Executor pool, FeatureSource featureSource, String featureType, Tracklet<?> oop, Granularity granularity) {
		this(pool, featureSource, CreateSet.of(featureType), oop, granularity);
	}

	public Integer getMaxCountIfKnown() {
		return maxCount == -1 ? null : maxCount;
	}
	
	private void computeMaxCount(Activity activity) throws InterruptedException {
		int max = 0;
		Granularity granularity = getGranularity();
		int trackletLength = getLength();
		// The last bucket is clipped to the tracklet length, e.g. length 250 at level 100 gives
		// buckets 0-100, 100-200 and 200-250.
		for (int x = 0; x < trackletLength; x += granularity.level) {
			int count = featureSource.getFeatureCount(featureTypes, x, Math.min(trackletLength, x + granularity.level));
			if (count > max)
				max = count;
		}
		maxCount = max;
	}

	public int getMaxCount(Activity monitor) throws InterruptedException {
		if (maxCount == -1)
			computeMaxCount(monitor);
		return maxCount;
	}

	public void close() {
	}
	
	public int[] getCounts(int start, int end, Activity activity) throws InterruptedException {
		Granularity granularity = getGranularity();
		int ceil = granularity.ceil(end);
		int floor = granularity.floor(start);
		// Bucket i covers floor + i*level up to floor + (i+1)*level, e.g. floor 100, ceil 400 and
		// level 100 give three buckets.
		int bucketCount = (ceil - floor) / granularity.level;
		int[] counts = new int[bucketCount];
		for (int i = 0; i < bucketCount; i++) {
			// Checking before each bucket lets a stop request end the loop between feature-source
			// queries.
			activity.checkStop();
			activity.setProgress(((double) i) / bucketCount);
			int count = featureSource.getFeatureCount(featureTypes, floor + i * granularity.level, floor + (i + 1) * granularity.level);
			counts[i] = count;
		}
		activity.setProgress(1.0d);
		return counts;
	}
	
	protected void getData(final int start, final int end, final Activity activity, final TrackSessionDataHandler<int[]> target, final Executor executor) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Granularity granularity = getGranularity();
					int[] result = getCounts(start, end, activity);
					// The part is bounded by the floored start and ceiled end, matching the range
					// getCounts covered rather than the requested start and end.
					EagerResultPart part = new EagerResultPart(result, granularity.floor(start), granularity.ceil(end), true);
					target.handleResult(part);
				} catch (TrackDataAccessException tdae) {
					target.handleException(tdae);
				} catch (InterruptedException ie) {
					// Interruption is wrapped so the handler receives it the same way as a data
					// access failure.
					target.handleException(TrackDataAccessException.interrupted(ie));
				}
			}
		});
	}

	@Override
	public int[] getData(int start, int end, Activity monitor) throws InterruptedException {
		return getCounts(start, end, monitor);
	}
}
