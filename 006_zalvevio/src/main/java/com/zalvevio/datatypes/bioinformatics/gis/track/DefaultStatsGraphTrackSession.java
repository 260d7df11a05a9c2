/*
 * Summarises a graph track as per-bucket minimum, average and maximum values, one array per Stats
 * key, where each bucket spans granularity.level positions. Values come from precomputed
 * DoubleStatsData when it is supplied; otherwise each bucket is computed from the raw values read
 * through the wrapped base session. The asynchronous getData runs on the executor and hands the
 * handler a growing result after every bucket, then once more when finished. getItem and
 * getItemDescription read one bucket back out of such a result map, and close closes the base
 * session.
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
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Stats;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.StatsGraphTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class DefaultStatsGraphTrackSession extends AbstractPositionalTrackSession<Map<Stats, double[]>, Map<Stats, Double>> implements StatsGraphTrackSession {
	
	private final BaseGraphTrackSession base;
	/**
	 * Precomputed bucket statistics, or null; when null, fillData reads raw values from base for
	 * every bucket.
	 */
	private final DoubleStatsData statsData;
	
	public DefaultStatsGraphTrackSession(Executor exec, BaseGraphTrackSession base, Granularity granularity) {
		this(exec, base, null, granularity);
	}
	
	public DefaultStatsGraphTrackSession(Executor exec, BaseGraphTrackSession base, DoubleStatsData statsData, Granularity granularity) {
		super(base.getTracklet(), granularity, exec);
		this.base = base;
		this.statsData = statsData;
		if (statsData!=null) {
			// The stats data must cover exactly the positions of base, and the requested level may
			// not be finer than the stats level, because fillData builds each requested bucket
			// from whole stats buckets.
			if (statsData.getSize()!=base.getLength()) throw new IllegalArgumentException("Length mismatch");
			if (granularity.level < statsData.getGranularity().level) {
				throw new IllegalArgumentException("Granularity mismatch");
			}
		}
	}

	@Override public Map<Stats, Double> getItem(Map<Stats, double[]> data, int dataSeqStart, int seqPos) {
		final EnumMap<Stats, Double> result = new EnumMap<>(Stats.class);
		for (Stats s : Stats.values()) {
			// Maps a position to its bucket within the data: with level 100, dataSeqStart 200 and
			// seqPos 457, the index is 257 / 100 = 2.
			result.put(s, data.get(s)[(seqPos-dataSeqStart) / getGranularity().level]);
		}
		return result;
	}

	@Override public String getValueFormatString() {
		// The default "%,.0f" drops decimals and groups thousands, so 1234.5 prints as 1,235 in a
		// locale that groups with commas.
		return (String)getTracklet().getTrack().getTrackProperty("item format", String.class, "%,.0f");
	}

	@Override public String getItemDescription(Map<Stats, Double> item, int seqOffset) {
		String itemName = (String)getTracklet().getTrack().getTrackProperty("item name", String.class, "Values");
		final String formatString = getValueFormatString();
		final double min = item.get(Stats.MIN);
		final double avg = item.get(Stats.AVG);
		final double max = item.get(Stats.MAX);
		// Only when all three values are NaN is the bucket reported as undefined; otherwise
		// toString marks each NaN value separately.
		if (Double.isNaN(min) && Double.isNaN(avg) && Double.isNaN(max)) {
			return itemName + " undefined" + getBucketLocationDescription(seqOffset);
		}
		return itemName + " between " + toString(min, formatString) + " and " + toString(max, formatString) + " with average " +toString(avg, formatString) + getBucketLocationDescription(seqOffset);
	}
	
	private static String toString(double value, String formatString) {
		return Double.isNaN(value) ? "undefined" : String.format(formatString, value);
	}

	@Override public DoubleDouble getMinMaxIfKnown() {
		return base.getMinMaxIfKnown();
	}

	@Override public DoubleDouble getMinMax(Activity activity) throws InterruptedException {
		// Without stats data the base session must work out the range; with it, the cached overall
		// min and max are returned without using the activity.
		if (statsData == null) {
			return base.getMinMax(activity);
		} else {
			return new DoubleDouble(statsData.getMin(), statsData.getMax());
		}
	}
	
	protected void getData(final int start, final int end, final Activity activity, final TrackSessionDataHandler<Map<Stats, double[]>> handler, Executor executor) {
		Runnable job = new Runnable() {
			@Override public void run() {
				try {
					activity.checkStop();
					final int length = getLength();
					Granularity granularity = getGranularity();
					final int floor = granularity.floor(start); //Align to granularity
					final int ceil = granularity.ceil(end);
					// Whole buckets between the aligned bounds; the last bucket may extend past
					// the track length.
					final int bucketCount = (ceil-floor) / granularity.level;
					final Map<Stats, double[]> result = new EnumMap<Stats, double[]>(Stats.class);
					for (Stats s : Stats.values()) {
						// NaN marks buckets that have not been computed yet, so partial results
						// show them as undefined rather than zero.
						result.put(s, ArrayTools.createFilled(bucketCount, Double.NaN));
					}
					for (int i=0; i< bucketCount; i++) {
						// The fill of one bucket gets no stop checks of its own; stopping and
						// progress go through the outer activity once per bucket.
						fillData(result, floor, i,i+1, NullActivity.INSTANCE);
						// The same arrays are handed over after each bucket, with the end clipped
						// to the track length, and the last argument is false for these partial
						// parts.
						ResultPart<Map<Stats, double[]>> rp = new EagerResultPart<Map<Stats, double[]>>(result, floor, Math.min(ceil, length), false);
						handler.handleResult(rp);
						activity.checkStop();
						activity.setProgress((double)i/bucketCount);
					}
					// Only this part, sent after every bucket is filled, is built with true.
					ResultPart<Map<Stats, double[]>> rp = new EagerResultPart<>(result, floor, Math.min(ceil, length), true);
					handler.handleResult(rp);
				} catch (TrackDataAccessException e) {
					handler.handleException(e);
				} catch (InterruptedException e) {
					handler.handleException(TrackDataAccessException.interrupted(e));
				}
			}
		};
		executor.execute(job);
	}
	
	@Override public Map<Stats,double[]> getData(int start, int end, Activity activity) throws InterruptedException {
		Granularity granularity = getGranularity();
		int floor = granularity.floor(start);
		final int bucketCount = (granularity.ceil(end)-floor)/granularity.level;
		Map<Stats, double[]> result = new EnumMap<Stats, double[]>(Stats.class);
		for (Stats s : Stats.values()) {
			// Zero-filled arrays are fine here because fillData writes every bucket from 0 to
			// bucketCount.
			result.put(s, new double[bucketCount]);
		}
		fillData(result, floor, 0,bucketCount, activity);
		return result;
	}
	
        /**
         * @param seqOffset position in sequence of start of data
         * @param endBucket one past the last bucket
         */
	protected void fillData(Map<Stats, double[]> data, int seqOffset, int startBucket, int endBucket, Activity activity) throws InterruptedException {
		// Writes bucket i to index i of each array, so indices are counted from seqOffset and not
		// from startBucket.
		Granularity granularity = getGranularity();
		if (statsData == null) {
			for (int i = startBucket; i < endBucket; i++) {
				int seqStart = seqOffset+i*granularity.level;
				// With level 100 and seqOffset 200, bucket 3 reads positions 500 to 600, and the
				// last bucket stops at the base length.
				int seqEnd = Math.min(base.getLength(), seqStart+granularity.level);
				// Each bucket gets an equal share of the activity, one over the number of buckets
				// being filled.
				final double[] baseData = base.getData(seqStart, seqEnd, activity.getChildActivity(1.0/(endBucket-startBucket)));
				ArrayTools.MinAvgMax minAvgMax = ArrayTools.minAvgMax(baseData);
				data.get(Stats.MIN)[i] = minAvgMax.getMin();
				data.get(Stats.AVG)[i] = minAvgMax.getAvg();
				data.get(Stats.MAX)[i] = minAvgMax.getMax();
				activity.checkStop();
			}
		} else {
			Granularity sdGranularity = statsData.getGranularity();
			// With requested level 1000 and stats level 100, each requested bucket merges 10 stats
			// buckets.
			int levelConversion = granularity.level/sdGranularity.level;
			for (int i = startBucket; i < endBucket; i++) {
				int sdStart = seqOffset/sdGranularity.level + i*levelConversion;
				// Stats bucket indices start at seqOffset divided by the stats level, and the end
				// is clipped to the stats bucket count.
				int sdEnd = Math.min(statsData.getBucketCount(), sdStart+levelConversion);
				data.get(Stats.MIN)[i] = statsData.getMin(sdStart, sdEnd);
				data.get(Stats.AVG)[i] = statsData.getAvg(sdStart, sdEnd);
				data.get(Stats.MAX)[i] = statsData.getMax(sdStart, sdEnd);
				activity.checkStop();
			}
		}
	}

	@Override public void close() {
		base.close();
	}
	
}
