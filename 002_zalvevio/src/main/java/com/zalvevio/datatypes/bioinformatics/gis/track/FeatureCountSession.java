/*
 * Counts features whose names are in a given set over fixed-width bins of a track, where the bin
 * width is the granularity level. getCounts walks the bins from the floored start to the ceiled
 * end, asking the feature source for one count per bin while reporting progress and letting the
 * activity stop the loop. The asynchronous getData runs that same computation on an executor and
 * passes the counts to a handler as one eager result part. The largest per-bin count over the
 * whole track is computed on the first getMaxCount call and kept in maxCount, where -1 means not
 * yet known.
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
 * Track session for counting features
 */
class FeatureCountSession extends AbstractCountTrackSession {

	private final FeatureSource featureSource;
	private final Set<String> featureNames;
	/**
	 * -1 marks the maximum as not yet computed; a computed maximum starts from 0, so it can never
	 * equal the sentinel.
	 */
	private int maxCount = -1;


	public FeatureCountSession(Executor executor, FeatureSource featureSource, Set<String> featureNames, Tracklet<?> tracklet, Granularity granularity) {
		super((Tracklet) tracklet, granularity, executor);
		this.featureSource = featureSource;
		this.featureNames = featureNames;
	}

	public FeatureCountSession(Executor executor, FeatureSource featureSource, String featureName, Tracklet<?> tracklet, Granularity granularity) {
		// Wraps the single name in a set so both constructors share one counting path.
		this(executor, featureSource, CreateSet.of(featureName), tracklet, granularity);
	}


	@Override
	public Integer getMaxCountIfKnown() {
		
        // Returns null instead of scanning the track while the maximum is unknown; only
        // getMaxCount fills it in.
        if (maxCount==-1) {
        	return null;
        } else {
        	return maxCount;
        }

	}

	/**
	 * Compute max count of features in any region of track
	 * corresponding to a granularity count.
     */
    private void computeMaxCount(Activity activity) throws InterruptedException {
    	Granularity granularity = getGranularity();
    	int length = getLength();
    	int start = 0;
    	int localMaxCount = 0;
    	while(start < length) {
    		// The last bin is clipped to the track length: for length 250 and level 100 the bins
    		// are [0,100), [100,200) and [200,250).
    		int currentCount = featureSource.getFeatureCount(featureNames, start, Math.min(length, start+granularity.level));
    		if (currentCount > localMaxCount)
    			localMaxCount = currentCount;
    		start += granularity.level;
    	}
    	// Assigned only after the full scan, so if the scan throws, the field keeps -1 and the
    	// next call scans again.
    	maxCount = localMaxCount;

	}

    @Override
	public int getMaxCount(Activity activity) throws InterruptedException {
    	
    	// If an exception is thrown due to the activity being canceled it sure won't be cached
    	try {
	    	if (maxCount == -1) {
				computeMaxCount(activity);
			}
    	} catch (InterruptedException e) {
    		throw e;
    	}	

	return maxCount;
	}


	public void close() {
	}


	public int[] getCounts(int start, int end, Activity activity) throws InterruptedException {
		Granularity granularity = getGranularity();
		// Number of bins between the snapped bounds: at level 100, with floor(150) = 100 and
		// ceil(320) = 400, range is (400 - 100) / 100 = 3.
		int range = (granularity.ceil(end) - granularity.floor(start))/granularity.level;
		int []counts = new int[range];
		int realStart = granularity.floor(start);
		try {
			for(int i = 0; i < range; i++) {
				// Checked once per bin, so a stop request takes effect between feature-source
				// queries.
				activity.checkStop();
				activity.setProgress((double) i / (double) range);
				// Unlike computeMaxCount, these bins are not clipped to the track length; each one
				// spans exactly one level.
				counts[i] = featureSource.getFeatureCount(featureNames, realStart + i * granularity.level, realStart + (i+1) * granularity.level);
			}
		} catch (InterruptedException e) {
			throw e;
		}
		activity.setProgress(1);
		return counts;
	}

	@Override
	protected void getData(final int start, final int end, final Activity activity,
			final TrackSessionDataHandler<int[]> handler, Executor executor) {
		executor.execute(new Runnable() {
			public void run() {
				try {
                    Granularity g = getGranularity();
					int [] result = getCounts(start, end, activity);
					// The part's bounds are the snapped range that the bins in result cover, not
					// the requested start and end.
					EagerResultPart erp = new EagerResultPart(result, g.floor(start), g.ceil(end), true);
					handler.handleResult(erp);
				} catch (TrackDataAccessException e) {
					handler.handleException(e);
				} catch (InterruptedException e) {
					// Wraps the interruption so the handler receives it as a
					// TrackDataAccessException, just as it receives data-access failures.
					handler.handleException(TrackDataAccessException.interrupted(e));
				}
			}
		});
	}


	/**
	 * Synchronous form: computes on the caller's thread and returns the counts directly, with no
	 * executor or handler.
	 */
	public int[] getData(int start, int end, Activity activity) throws InterruptedException {
		return getCounts(start, end, activity);
	}



}
