/*
 * Serves binned feature counts for a tracklet by querying a FeatureSource per bin, restricted to
 * one or more feature types, without caching any counts. getData splits the requested range into
 * granularity-sized bins and asks the source for each bin's count, either directly or, in the
 * overload, as a task on an executor that hands the result or a TrackDataAccessException to a
 * handler. The largest bin count over the whole sequence is computed on first request and then
 * kept.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation.EagerResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractCountTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;

import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Simple non-caching implementation of AbstractCountTrackSession that retrieves
 * number of features from a FeatureSource
 *
 *
 */
class FeatureSourceCountTrackSession extends AbstractCountTrackSession {

    private final FeatureSource featureSource;
    private final Set<String> featureTypes;
    /**
     * -1 means not yet computed; a computed maximum starts from 0, so it can never equal the
     * sentinel.
     */
    private int maxCount = -1;

    public FeatureSourceCountTrackSession(Executor executor, FeatureSource featureSource, Set<String> featureTypes, final Tracklet<?> tracklet, Granularity granularity) {
        super(tracklet, granularity, executor);
        this.featureSource = featureSource;
        this.featureTypes = featureTypes;
    }

    public FeatureSourceCountTrackSession(Executor executor, FeatureSource featureSource, String featureType, final Tracklet<?> tracklet, Granularity granularity) {
        this(executor, featureSource, CreateSet.of(featureType), tracklet, granularity);
    }

    @Override
    public Integer getMaxCountIfKnown() {
        // Returns null rather than starting the full-sequence scan that getMaxCount would run.
        if (maxCount == -1) {
            return null;
        }
        return maxCount;
    }

    private void initMaxCount(Activity act) throws InterruptedException {
        final Granularity granularity = getGranularity();
        final int seqLength = getLength();

        int tmpMax = 0;
        // Example: length 250 and level 100 query the windows 0-100, 100-200 and 200-250; Math.min
        // clamps the last window to the sequence end.
        for (int i = 0; i < seqLength; i += granularity.level) {
            int count = featureSource.getFeatureCount(featureTypes, i, Math.min(seqLength, i + granularity.level));
            if (count > tmpMax) {
                tmpMax = count;
            }
        }

        maxCount = tmpMax;
    }

    @Override
    public int getMaxCount(Activity activity) throws InterruptedException {
        if (maxCount == -1) {
            initMaxCount(activity);
        }
        return maxCount;
    }

    @Override
    public void close() {
        // NOOP
    }

    @Override
    public int[] getData(int start, int end, Activity activity) throws InterruptedException {
        Granularity granularity = getGranularity();
        // Example: with level 100, floor(start) 100 and ceil(end) 500 give four bins, starting at
        // 100, 200, 300 and 400.
        int intervalLength = (granularity.ceil(end) - granularity.floor(start)) / granularity.level;
        int[] result = new int[intervalLength];
        int offset = granularity.floor(start);
        for (int i = 0; i < result.length; i++) {
            activity.checkStop();
            // Progress is set before each query, so it reaches (n-1)/n inside the loop and 1 only
            // after it.
            activity.setProgress(i / (double) result.length);
            result[i] = featureSource.getFeatureCount(featureTypes, offset + i * granularity.level, offset + (i + 1) * granularity.level);
        }
        activity.setProgress(1);
        return result;
    }

    @Override
    protected void getData(final int start, final int end, final Activity activity, final TrackSessionDataHandler<int[]> handler, Executor executor) {
        Runnable command = new Runnable() {

            @Override
            public void run() {
                try {
                    Granularity granularity = getGranularity();
                    int[] counts = getData(start, end, activity);
                    // The result part spans the bin-aligned range from floor(start) to ceil(end),
                    // not the raw start and end.
                    ResultPart<int[]> rp = new EagerResultPart<>(counts, granularity.floor(start), granularity.ceil(end), true);
                    handler.handleResult(rp);
                } catch (TrackDataAccessException e) {
                    handler.handleException(e);
                } catch (InterruptedException e) {
                    // Interruption is passed to the handler wrapped as a TrackDataAccessException,
                    // since run cannot throw a checked exception.
                    handler.handleException(TrackDataAccessException.interrupted(e));
                }
            }
        };
        executor.execute(command);
    }

}
