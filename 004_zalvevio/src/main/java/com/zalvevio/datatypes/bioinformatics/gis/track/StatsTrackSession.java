/*
 * Summarises a base graph track into buckets of this session's granularity, giving min, average
 * and max per bucket keyed by Stats. fillStats does the computing: without DoubleStatsData it
 * fetches each bucket's raw values from the base session and reduces them with
 * ArrayTools.minAvgMax, and with statsData it merges runs of the finer statsData buckets. The
 * asynchronous getData runs on the executor, sends the shared result map after each bucket and
 * ends with a complete part, while the synchronous one fills every bucket in a single fillStats
 * call. The track-wide min/max comes from statsData when it is present, otherwise from the base
 * session, which close also closes.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation.EagerResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractPositionalTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.BaseGraphTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Stats;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.StatsGraphTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class StatsTrackSession
    extends AbstractPositionalTrackSession<Map<Stats, double[]>, Map<Stats, Double>>
    implements StatsGraphTrackSession {

    //--- Fields ---------------------------------------------------------------------------------

    private final BaseGraphTrackSession baseSession;
    /**
     * May be null, in which case every bucket is computed from the base session's raw values.
     */
    private final DoubleStatsData statsData;

    //--- Construction ---------------------------------------------------------------------------

    public StatsTrackSession(
            Executor executor,
            BaseGraphTrackSession baseSession,
            Granularity granularity) {

        // Without precomputed stats, each bucket is read from the base session.
        this(executor, baseSession, null, granularity);
    }

    public StatsTrackSession(
            Executor executor,
            BaseGraphTrackSession baseSession,
            DoubleStatsData statsData,
            Granularity granularity) {

        super(baseSession.getTracklet(), granularity, executor);

        this.baseSession = baseSession;
        this.statsData = statsData;

        if (statsData != null) {
            // Precondition: the statsData must describe exactly as many positions as the base
            // track has.
            if (statsData.getSize() != baseSession.getLength()) {
                throw new IllegalArgumentException("Length mismatch");
            }
            // This session's buckets must be no finer than the statsData's, because fillStats
            // builds each bucket from whole statsData buckets; statsData at level 100 cannot serve
            // level 10.
            if (granularity.level < statsData.getGranularity().level) {
                throw new IllegalArgumentException("Granularity mismatch");
            }
        }

    }

    //--- TrackSession ---------------------------------------------------------------------------

    @Override
    public Map<Stats, Double> getItem(Map<Stats, double[]> buffer, int bufferStart, int position) {
        Map<Stats, Double> result = new EnumMap<Stats, Double>(Stats.class);
        for (Stats stat : Stats.values()) {
            // Each stat array is indexed by the bucket that contains the position.
            result.put(stat, buffer.get(stat)[(position-bufferStart)/getGranularity().level]);
        }
        return result;
    }

    public String getValueFormatString() {
        return getTracklet().getTrack().getTrackProperty("item format", String.class, "%,.0f");
    }

    @Override
    public String getItemDescription(Map<Stats, Double> value, int position) {
        String name = getTracklet().getTrack().getTrackProperty("item name", String.class, "Values");
        String format = getValueFormatString();
        double min = value.get(Stats.MIN);
        double avg = value.get(Stats.AVG);
        double max = value.get(Stats.MAX);
        // Only when all three are NaN is the whole bucket called undefined; otherwise formatValue
        // shows each NaN value as undefined on its own.
        if (Double.isNaN(min) && Double.isNaN(avg) && Double.isNaN(max)) {
            return name + " undefined" + getBucketLocationDescription(position);
        } else {
            return name + " between " + formatValue(min, format) +
                          " and " + formatValue(max, format) +
                          " with average " + formatValue(avg, format) +
                          getBucketLocationDescription(position);
        }
    }

    private static String formatValue(double value, String format) {
        if (Double.isNaN(value)) {
            return "undefined";
        }
        return String.format(format, value);
    }

    //--- StatsGraphTrackSession -----------------------------------------------------------------

    @Override
    public DoubleDouble getMinMaxIfKnown() {
        // Returns only the base session's cached pair, even when statsData could supply one.
        return baseSession.getMinMaxIfKnown();
    }

    @Override
    public DoubleDouble getMinMax(Activity activity) throws InterruptedException {
        if (statsData == null) {
            return baseSession.getMinMax(activity);
        } else {
            // Read from statsData without scanning the base track.
            return new DoubleDouble(statsData.getMin(), statsData.getMax());
        }
    }

    @Override
    protected void getData(
            final int start, final int end,
            final Activity activity,
            final TrackSessionDataHandler<Map<Stats, double[]>> dataConsumer,
            Executor executor) {

        // getData returns at once, and results reach dataConsumer from the executor's thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.checkStop();
                    int length = getLength();
                    Granularity granularity = getGranularity();
                    int bucketizedStart = granularity.floor(start);
                    int bucketizedEnd = granularity.ceil(end);
                    int bucketCount = (bucketizedEnd-bucketizedStart)/granularity.level;

                    Map<Stats, double[]> result = new EnumMap<Stats, double[]>(Stats.class);
                    for (Stats stat : Stats.values()) {
                        // NaN filling makes buckets that are not computed yet read as undefined in
                        // the parts sent along the way.
                        result.put(stat, ArrayTools.createFilled(bucketCount, Double.NaN));
                    }
                    for (int i = 0; i < bucketCount; i++) {
                        // Per-bucket progress comes from the setProgress call below, so fillStats
                        // gets a NullActivity.
                        fillStats(result, bucketizedStart, i, i + 1, NullActivity.INSTANCE);
                        // Send one bucket at a time.
                        EagerResultPart<Map<Stats,double[]>> resultPart = new EagerResultPart<Map<Stats,double[]>>(
                                result,
                                bucketizedStart,
                                Math.min(bucketizedEnd, length),
                                false);
                        // The same map is sent every time and is marked incomplete until the final
                        // part.
                        dataConsumer.handleResult(resultPart);
                        activity.checkStop();
                        activity.setProgress((double)i/bucketCount);
                    }

                    EagerResultPart<Map<Stats,double[]>> resultPart = new EagerResultPart<Map<Stats,double[]>>(
                            result,
                            bucketizedStart,
                            Math.min(bucketizedEnd, length),
                            true);
                    dataConsumer.handleResult(resultPart);
                } catch (TrackDataAccessException exception) {
                    dataConsumer.handleException(exception);
                } catch (InterruptedException exception) {
                    dataConsumer.handleException(TrackDataAccessException.interrupted(exception));
                }
            }
        });
    }

    @Override
    public Map<Stats, double[]> getData(int start, int end, Activity activity) throws InterruptedException {
        Granularity granularity = getGranularity();
        int bucketizedStart = granularity.floor(start);
        int bucketizedEnd = granularity.ceil(end);
        int bucketCount = (bucketizedEnd-bucketizedStart)/granularity.level;
        Map<Stats, double[]> result = new EnumMap<Stats, double[]>(Stats.class);
        for (Stats stat : Stats.values()) {
            // Zero-filled arrays are enough here, because fillStats writes every bucket before
            // this method returns.
            result.put(stat, new double[bucketCount]);
        }
        // The caller's activity goes to fillStats, which gives each bucket a child activity of
        // equal share.
        fillStats(result, bucketizedStart, 0, bucketCount, activity);
        return result;
    }

    protected void fillStats(Map<Stats, double[]> dest, int bucketizedStart, int fromBucket, int toBucket, Activity activity)
            throws InterruptedException {

        Granularity granularity = getGranularity();
        if (statsData == null) {
            for (int i = fromBucket; i < toBucket; i++) {
                int start = bucketizedStart + i*granularity.level;
                // The end is clipped so the last bucket does not read past the base track; with a
                // length of 950 at level 100, the bucket at 900 reads up to 950.
                int end = Math.min(baseSession.getLength(), start + granularity.level);
                // Each bucket gets a child activity with a 1/(toBucket-fromBucket) share of the
                // progress.
                double[] basicData = baseSession.getData(start, end, activity.getChildActivity(1.0/(toBucket-fromBucket)));
                ArrayTools.MinAvgMax minAvgMax = ArrayTools.minAvgMax(basicData);
                dest.get(Stats.MIN)[i] = minAvgMax.getMin();
                dest.get(Stats.AVG)[i] = minAvgMax.getAvg();
                dest.get(Stats.MAX)[i] = minAvgMax.getMax();
                activity.checkStop();
            }
        } else {
            Granularity statsGranularity = statsData.getGranularity();
            // scale is the number of statsData buckets that make up one session bucket; level 1000
            // over stats level 100 gives 10.
            int scale = granularity.level/statsGranularity.level;

            for (int i = fromBucket; i < toBucket; i++) {
                // Converts a track position into a statsData bucket index; bucketizedStart 3000 at
                // stats level 100 is index 30, so with a scale of 10 bucket 2 starts at index 50.
                int start = (bucketizedStart/statsGranularity.level) + i*scale;
                // The end is clipped to the statsData bucket count for the final, partial bucket.
                int end = Math.min(statsData.getBucketCount(), start+scale);
                dest.get(Stats.MIN)[i] = statsData.getMin(start, end);
                dest.get(Stats.AVG)[i] = statsData.getAvg(start, end);
                dest.get(Stats.MAX)[i] = statsData.getMax(start, end);
                activity.checkStop();
            }
        }
    }

    //--- TrackSession ---------------------------------------------------------------------------

    @Override
    public void close() {
        // Closing this session also closes the base session, so this session owns it.
        baseSession.close();
    }

}
