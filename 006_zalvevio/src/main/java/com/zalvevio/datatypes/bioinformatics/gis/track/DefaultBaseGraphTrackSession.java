/*
 * Serves per-base double values from a DoubleSource to a positional track session at granularity
 * ONE. Range requests copy [start, end) out of the source while holding a lock on the source. The
 * copy is either returned directly or wrapped in a ResultPart that is passed to the handler. The
 * min/max pair starts as the caller's value and is replaced after getMinMax scans every value.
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

/**
 * The default base graph track session implementation.
 * for general use.
 */
public class DefaultBaseGraphTrackSession extends
		AbstractPositionalTrackSession<double[], Double> implements
		BaseGraphTrackSession {

	// the data...
	private final DoubleSource data;
	
	// the minimum and maximum value
	private DoubleDouble minMax;
	
	/**
	 * Create a new session based on a source of values.
	 * @param executor the executor used...
	 * @param data the data
	 * @param minMaxIfKnown min and max if known
	 * @param tracklet the tracklet this is a session for
	 */
	public DefaultBaseGraphTrackSession(Executor executor,
			DoubleSource data, DoubleDouble minMaxIfKnown, Tracklet<?> tracklet) {
		super((Tracklet) tracklet, Granularity.ONE, executor);
		this.data = data;
		this.minMax = minMaxIfKnown;
	}

	// implementing abstract
	public Double getItem(double[] data, int dataSeqStart, int seqPos) {
		// The slot is the offset from the chunk start divided by the granularity level; for
		// example, a chunk fetched from 100 at level 1 puts position 107 in slot 7.
		return data[(seqPos - dataSeqStart) / getGranularity().level];
	}
	
	public String getValueFormatString() {
		return (String) getTracklet().getTrack().getTrackProperty("item format", String.class, "%,.2f");
	}

	public String getItemDescription(Double item, int seqOffset) {
		double v = item;
		String itemName = (String) getTracklet().getTrack().getTrackProperty("item name", String.class, "Value");
		String fs = getValueFormatString();
		// NaN is shown as " undefined" rather than formatted; with the default format, 3.14159
		// gives "Value=3.14".
		String vs = (Double.isNaN(v)) ? " undefined" : "=" + String.format(fs, v);
		return itemName+vs + getBucketLocationDescription(seqOffset);
	}
	
	public void close() {
		// nothing to clean up...
	}
	
	public DoubleDouble getMinMaxIfKnown() {
		return minMax;
	}
	
	public DoubleDouble getMinMax(Activity activity) throws InterruptedException {
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (int i = 0, n = data.length(); i < n; i++) {
			double d = data.get(i);
			if (d < min)
				min = d;
			if (max < d)
				max = d;
			// Cancellation and progress are checked only every 1024 values. With no values, min
			// stays +Infinity and max stays -Infinity.
			if ((i & 1023) == 0) {
				activity.checkStop();
				activity.setProgress(i / (double) n);
			}
		}
 		minMax = new DoubleDouble(min, max);
 		return minMax;
	}
	
	public double[] getData(int start, int end, Activity activity) throws InterruptedException {
		double[] result = new double[end - start];
		// This locks the same monitor as the ResultPart copy, so copies from one source do not
		// overlap.
		synchronized (data) {
			activity.checkStop();
			data.arrayCopy(start, result, 0, end - start);
		}
		activity.setProgress(1);
		return result;
	}
	
	protected void getData(final int start, final int end, Activity activity,
			TrackSessionDataHandler<double[]> handler, Executor executor) {
		ResultPart<double[]> rp = new ResultPart<double[]>() {
			@Override
			public double[] getResult() {
				// The copy happens only when getResult is called. The part is complete because it
				// covers the whole requested range.
				double[] result = new double[end - start];
				synchronized (data) {
					data.arrayCopy(start, result, 0, end - start);
				}
				return result;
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
		activity.setProgress(1);
		handler.handleResult(rp);
	}

}
