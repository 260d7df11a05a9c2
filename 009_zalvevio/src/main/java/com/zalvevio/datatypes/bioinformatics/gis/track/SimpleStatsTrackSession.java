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

/**
 * Variant of the {@link BucketedStatsTrackSession} that computes its data on the calling
 * thread instead of using the executor.
 */
public class SimpleStatsTrackSession extends BucketedStatsTrackSession {
    /**
     * Creates a track session that provides average values backed by the given
     * base graph track session.
     *
     * @param executor the executor to use when querying the base backing session for data
     * @param session  the backing track session for the average values
     * @param granularity the initial granularity
     */
    public SimpleStatsTrackSession(Executor executor, BaseGraphTrackSession session, Granularity granularity) {
        super(executor, session, granularity);
    }

    /**
     * Creates a track session that provides average values backed by the given
     * base graph track session and precomputed data
     *
     * @param executor the executor to use when querying the base backing session for data
     * @param session  the backing track session for the average values
     * @param dataStats the precomputed average values available for this initial track session
     * @param granularity the initial granularity
     */
    public SimpleStatsTrackSession(Executor executor, BaseGraphTrackSession session, DoubleStatsData dataStats, Granularity granularity) {
        super(executor, session, dataStats, granularity);
    }

	@Override
	protected void getData(final int start, final int end, final Activity activity, final TrackSessionDataHandler<Map<Stats, double[]>> dataHandler, Executor executor) {

        try {
            int length = getLength();
            Granularity granularity = getGranularity();
            int adjustedStart = granularity.floor(start);
            int adjustedEnd = granularity.ceil(end);
            int numberOfValues = (adjustedEnd - adjustedStart) / granularity.level;
            Map<Stats, double[]> data = new EnumMap<Stats, double[]>(Stats.class);
            for (Stats stats : Stats.values())
                data.put(stats, ArrayTools.createFilled(numberOfValues, Double.NaN));
            for (int i = 0; i < numberOfValues; i++) {
                fillBuckets(data, adjustedStart, i, i + 1, NullActivity.INSTANCE);
            }
            activity.setProgress(1);
            EagerResultPart<Map<Stats, double[]>> part = new EagerResultPart<Map<Stats, double[]>>(data, adjustedStart, Math.min(adjustedEnd, length), true);
            dataHandler.handleResult(part);
        } catch (TrackDataAccessException e) {
            dataHandler.handleException(e);
        } catch (InterruptedException e) {
            dataHandler.handleException(TrackDataAccessException.interrupted(e));
        }
    }
}
