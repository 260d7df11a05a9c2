/*
 * Serves a track holding one double value per position, read from a DoubleSource at granularity
 * ONE. Both data paths copy the requested range of the source into a new array while holding the
 * source's monitor, and getItem reads from that array relative to its start. The min/max pair is
 * either passed to the constructor or found by a full scan in getMinMax, which stores it so that
 * getMinMaxIfKnown returns it afterwards. Item descriptions take their label and number format
 * from track properties, with fallbacks when these are not set.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractPositionalTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.BaseGraphTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

import java.util.concurrent.Executor;

public class DoubleArrayTrackSession extends AbstractPositionalTrackSession<double[], Double> implements BaseGraphTrackSession {

    private final DoubleSource source;
    /**
     * Stays null until the constructor supplies a pair or getMinMax computes one.
     */
    private DoubleDouble cachedMinMax; // a cached value or null if not computed

    public DoubleArrayTrackSession(
            Executor executor,
            DoubleSource source,
            DoubleDouble cachedMinMax,
            Tracklet<?> tracklet) {

        super(tracklet, Granularity.ONE, executor);
        this.source = source;
        this.cachedMinMax = cachedMinMax;
    }

    @Override
    public Double getItem(double[] buffer, int bufferStart, int position) {
        // At granularity ONE each array slot is one position, so position 105 in a buffer that
        // starts at 100 reads slot 5.
        return buffer[(position-bufferStart)/getGranularity().level];
    }

    public String getValueFormatString() {
        return getTracklet().getTrack().getTrackProperty("item format", String.class, "%,.2f");
    }

    @Override
    public String getItemDescription(Double value, int position) {
        String name = getTracklet().getTrack().getTrackProperty("item name", String.class, "Value");
        String format = getValueFormatString();
        // NaN is shown as undefined instead of being passed to String.format.
        String valueDescription = Double.isNaN(value) ? " undefined" : "=" +String.format(format, value);
        return name + valueDescription + getBucketLocationDescription(position);
    }

    @Override
    public void close() {
    }

    @Override
    public DoubleDouble getMinMaxIfKnown() {
        return cachedMinMax;
    }

    @Override
    public DoubleDouble getMinMax(Activity activity) throws InterruptedException {
        // Starting from the infinities lets the first value set both bounds; an empty source
        // returns min as positive infinity and max as negative infinity, and NaN values never win
        // either comparison.
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        int length = source.length();
        for (int i = 0; i < length; i++) {
            double value = source.get(i);
            if (value < min) {
                min = value;
            }
            if (max < value) {
                max = value;
            }
            // The mask is zero only at multiples of 1024, so cancellation checks and progress
            // updates run once per 1024 values; at i=2048 of 4096 the progress is 0.5.
            if ((i&0x3FF)==0) {
                activity.checkStop();
                activity.setProgress((double)i/length);
            }
        }
        // Storing the pair means later getMinMaxIfKnown calls can skip the scan.
        cachedMinMax = new DoubleDouble(min, max);
        return cachedMinMax;
    }

    @Override
    public double[] getData(int start, int end, Activity activity) throws InterruptedException {
        double[] data = new double[end-start];
        // The inline path takes the same monitor when it copies, so copies made through the two
        // paths never run on the source at the same time.
        synchronized (source) {
            activity.checkStop();
            source.arrayCopy(start, data, 0, end-start);
        }
        activity.setProgress(1.0);
        return data;
    }

    protected void getData(
            int start, int end,
            Activity activity,
            TrackSessionDataHandler<double[]> dataConsumer,
            Executor executor) {

        // Computed inline; the executor is not used.

        ResultPart<double[]> resultPart = new ResultPart<double[]>() {
            @Override
            public double[] getResult() {
                // The copy is made only when the consumer calls getResult, not when getData runs,
                // and each call copies again.
                double[] data = new double[end-start];
                synchronized (DoubleArrayTrackSession.this.source) {
                    source.arrayCopy(start, data, 0, end-start);
                }
                return data;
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
        activity.setProgress(1.0);
        // The single part covers the whole request and is handed over on the calling thread before
        // getData returns.
        dataConsumer.handleResult(resultPart);
    }

}
