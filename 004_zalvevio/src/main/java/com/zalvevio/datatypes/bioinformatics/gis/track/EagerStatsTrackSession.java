/*
 * Computes per-bucket min, average and max like StatsTrackSession, but on the calling thread, and
 * delivers the whole range as one complete part instead of sending a part after each bucket. Each
 * bucket is filled by the inherited fillStats with a NullActivity, so the caller's activity only
 * gets a final progress of 1.0. Access errors and interruptions reach the consumer through
 * handleException instead of being thrown.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation.EagerResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.BaseGraphTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Stats;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class EagerStatsTrackSession extends StatsTrackSession {

    public EagerStatsTrackSession(Executor executor, BaseGraphTrackSession session, Granularity granularity) {
        super(executor, session, granularity);
    }

    public EagerStatsTrackSession(Executor executor, BaseGraphTrackSession baseSession, DoubleStatsData statsData, Granularity granularity) {
        super(executor, baseSession, statsData, granularity);
    }

    @Override
    protected void getData(
            int start, int end,
            Activity activity,
            TrackSessionDataHandler<Map<Stats,double[]>> dataConsumer,
            Executor executor) {

        try {
            int length = getLength();
            Granularity granularity = getGranularity();
            int bucketizedStart = granularity.floor(start);
            int bucketizedEnd = granularity.ceil(end);
            // The count is the number of level-sized buckets between the rounded bounds; with
            // rounded bounds 20 and 50 at level 10 it is 3.
            int bucketCount = (bucketizedEnd-bucketizedStart)/granularity.level;

            Map<Stats,double[]> result = new EnumMap<Stats, double[]>(Stats.class);
            for (Stats stat : Stats.values()) {
                // Each stat array starts as NaN, which the parent's getItemDescription shows as
                // undefined.
                result.put(stat, ArrayTools.createFilled(bucketCount, Double.NaN));
            }
            try {
                for (int i = 0; i < bucketCount; i++) {
                    // Passing NullActivity means the caller's activity is never checked for a stop
                    // request while the buckets are computed.
                    fillStats(result, bucketizedStart, i, i + 1, NullActivity.INSTANCE);
                }
            } catch (TrackDataAccessException e) {
                throw unwrapAccessException(e);
            }
            activity.setProgress(1.0);
            // The end is clipped to the track length because the last rounded bucket can reach
            // past it.
            EagerResultPart<Map<Stats,double[]>> resultPart = new EagerResultPart<Map<Stats,double[]>>(
                    result,
                    bucketizedStart,
                    Math.min(bucketizedEnd, length),
                    true);
            dataConsumer.handleResult(resultPart);
        } catch (TrackDataAccessException e) {
            dataConsumer.handleException(e);
        } catch (InterruptedException e) {
            // The interruption is wrapped so that the consumer only ever receives
            // TrackDataAccessException.
            dataConsumer.handleException(TrackDataAccessException.interrupted(e));
        }
    }

    private static TrackDataAccessException unwrapAccessException(TrackDataAccessException e) {
        return e;
    }

}
