/*
 * Serves the minimum, average and maximum for each bucket of a graph track at the session's
 * granularity. Each bucket comes either from precomputed per-bucket statistics (dataStats) or from
 * raw values read from the backing session. Both getData variants build one array per Stats
 * constant and hand every bucket to fillBuckets. getItem later reads one bucket back by position.
 * Precomputed statistics must cover exactly the backing session's length at a granularity no
 * coarser than the session's own.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of the {@link StatsGraphTrackSession} interface which takes its data from
 * a child track session.
 */
class BucketedStatsTrackSession extends AbstractPositionalTrackSession<Map<Stats, double[]>, Map<Stats, Double>> implements StatsGraphTrackSession {
	/**
	 * Backing session: it supplies the tracklet for the superclass, the raw values when dataStats
	 * is null and the known min/max. close() also closes it.
	 */
	private final BaseGraphTrackSession session;
	/**
	 * Optional precomputed statistics; when null, every bucket is computed from the backing
	 * session's raw data.
	 */
	private final DoubleStatsData dataStats;

	/**
	 * Message, property-key and format strings used by index throughout the class, each decoded
	 * once at class load.
	 */
	private static final String[] TEXT = {
			decodeText(""), decodeText(""), decodeText(""), decodeText(""),
			decodeText(""), decodeText(""), decodeText(""), decodeText(""),
			decodeText(""), decodeText(""), decodeText("")
	};

	// Encoded text is XORed with a repeating five-character key
	private static String decodeText(String s) {
		char[] chars = s.toCharArray();
		// XOR is its own inverse, so running the same routine on its output gives back the input.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 91;
					break;
				case 1:
					key = 104;
					break;
				case 2:
					key = 80;
					break;
				case 3:
					key = 46;
					break;
				default:
					key = 104;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning lets equal decoded strings share one instance.
		return new String(chars).intern();
	}

	/**
	 * Creates a track session that provides average values backed by the given
	 * base graph track session.
	 *
	 * @param executor the executor to use when querying the base backing session for data
	 * @param session the backing track session for the average values
	 * @param granularity the initial granularity
	 */
	public BucketedStatsTrackSession(Executor executor, BaseGraphTrackSession session, Granularity granularity) {
		// Passing null statistics means every bucket is read from the backing session.
		this(executor, session, null, granularity);
	}

	/**
	 * Creates a track session that provides average values backed by the given
	 * base graph track session.
	 *
	 * @param executor the executor to use when querying the base backing session for data
	 * @param session the backing track session for the average values
	 * @param dataStats the precomputed average values available for this initial track session
	 * @param granularity the initial granularity
	 */
	public BucketedStatsTrackSession(Executor executor, BaseGraphTrackSession session, DoubleStatsData dataStats, Granularity granularity) {
		super(session.getTracklet(), granularity, executor);
		this.session = session;
		this.dataStats = dataStats;
		if (dataStats != null) {
			// The precomputed statistics must describe exactly as many positions as the backing
			// session holds, or their bucket indices would not line up with the session's.
			if (dataStats.getCount() != session.getLength())
				throw new IllegalArgumentException(TEXT[7]);

			// The session granularity may not be finer than that of the precomputed data
			if (dataStats.getGranularity().level > granularity.level)
				throw new IllegalArgumentException(TEXT[6]);
		}
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public Map<Stats, Double> getItem(Map<Stats, double[]> data, int offset, int dataPos) {
		// The bucket index is the position relative to the data start divided by the granularity
		// level. For example, offset 1000, dataPos 1250 and level 100 give index 2. data must hold
		// an array for every Stats constant, as both getData methods provide.
		EnumMap<Stats, Double> item = new EnumMap<Stats, Double>(Stats.class);
		for (Stats stat : Stats.values())
			item.put(stat, data.get(stat)[(dataPos - offset)/getGranularity().level]);
		return item;
	}

    /**
     * {@inheritDoc}
     */
	public String getValueFormatString() {
		// The format string is looked up in the track's properties using keys and defaults taken
		// from TEXT.
		return getTracklet().getTrack().getTrackProperty(TEXT[9], String.class, TEXT[8]);
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public String getItemDescription(final Map<Stats, Double> item, int bucketIndex) {
		String valueName = getTracklet().getTrack().getTrackProperty(TEXT[1], String.class, TEXT[5]);
		String fmtString = getValueFormatString();
		double min = item.get(Stats.MIN);
		double avg = item.get(Stats.AVG);
		double max = item.get(Stats.MAX);
		// If all three values are NaN, the bucket has no data and only the name and location are
		// shown. Otherwise min and max use the track format, and the average gets one more digit
		// via bumpFormatDigits.
		if (Double.isNaN(min) && Double.isNaN(avg) && Double.isNaN(max))
			return valueName + TEXT[0] + getBucketLocationDescription(bucketIndex);
		else
			return valueName + TEXT[3] + formatValue(min, fmtString)
					+ TEXT[2] + formatValue(max, fmtString)
					+ TEXT[4] + formatValue(avg, bumpFormatDigits(fmtString))
					+ getBucketLocationDescription(bucketIndex);
	}

    /**
     * Must capture three groups, the second of them an integer, as bumpFormatDigits relies on.
     */
    private static final Pattern formatPattern = Pattern.compile(decodeText(""));

	/**
	 * A NaN is shown as a placeholder from TEXT instead of being passed to String.format.
	 */
	private static String formatValue(double value, String formatString) {
		if (Double.isNaN(value))
			return TEXT[10];
		else
			return String.format(formatString, value);
	}

	/**
	 * Adds one to the number in group 2 and rejoins the three groups; groups "a", "2" and "b" give
	 * "a3b". A string that does not match is returned unchanged.
	 */
	private static String bumpFormatDigits(String s) {
		Matcher matcher = formatPattern.matcher(s);
		if (matcher.matches())
			return matcher.group(1) + (Integer.parseInt(matcher.group(2)) + 1) + matcher.group(3);
		else
			return s;
    }


	public DoubleDouble getMinMaxIfKnown() {
		return session.getMinMaxIfKnown();
	}

	/**
	 * With precomputed statistics, the overall range comes from them and the backing session is
	 * not queried; otherwise the activity is passed on to the session.
	 */
	public DoubleDouble getMinMax(Activity activity) throws InterruptedException {
		if (dataStats != null)
			return new DoubleDouble(dataStats.getMin(), dataStats.getMax());
		else
			return session.getMinMax(activity);
	}

	@Override
	protected void getData(final int start, final int end, final Activity activity, final TrackSessionDataHandler<Map<Stats, double[]>> dataHandler, Executor executor) {
		// Work runs on the given executor; results and failures reach the caller only through
		// dataHandler.
		executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
					activity.checkStop();

                    int length = getLength();
                    Granularity granularity = getGranularity();
                    int adjustedStart = granularity.floor(start);
                    int adjustedEnd = granularity.ceil(end);
                    // The bucket count is the widened span divided by the level; for example,
                    // 100..500 at level 100 gives 4 buckets.
                    int numberOfValues = (adjustedEnd - adjustedStart) / granularity.level;
                    Map<Stats, double[]> data = new EnumMap<Stats, double[]>(Stats.class);
                    for (Stats stats : Stats.values())
                    	data.put(stats, ArrayTools.createFilled(numberOfValues, Double.NaN));
					// The whole array set is re-sent after every bucket, marked false, and the
					// loop checks for cancellation between buckets. A final send after the loop is
					// marked true.
					for (int i = 0; i < numberOfValues; i++) {
						fillBuckets(data, adjustedStart, i, i + 1, NullActivity.INSTANCE);
                        // The end is clamped to the track length because the last widened bucket
                        // can extend past it.
                        EagerResultPart<Map<Stats, double[]>> part = new EagerResultPart<Map<Stats, double[]>>(data, adjustedStart, Math.min(adjustedEnd, length), false);
                        dataHandler.handleResult(part);
                        activity.checkStop();
                        activity.setProgress(i / (double) numberOfValues);
                    }
                    EagerResultPart<Map<Stats, double[]>> part = new EagerResultPart<Map<Stats, double[]>>(data, adjustedStart, Math.min(adjustedEnd, length), true);
                    dataHandler.handleResult(part);
                } catch (TrackDataAccessException e) {
                    dataHandler.handleException(e);
                } catch (InterruptedException e) {
                    // Interruption is wrapped as a TrackDataAccessException, so the handler
                    // receives a single exception type.
                    dataHandler.handleException(TrackDataAccessException.interrupted(e));
                }
            }
        });
	}

	@Override
	public Map<Stats, double[]> getData(int start, int end, Activity activity) throws InterruptedException {
		Granularity granularity = getGranularity();
		int adjustedStart = granularity.floor(start);
		int adjustedEnd = granularity.ceil(end);
		int numberOfValues = (adjustedEnd - adjustedStart) / granularity.level;
		Map<Stats, double[]> data = new EnumMap<Stats, double[]>(Stats.class);
		for (Stats stats : Stats.values())
            data.put(stats, new double[numberOfValues]);
        fillBuckets(data, adjustedStart, 0, numberOfValues, activity);
        return data;
	}

	/**
	 * Writes buckets i0 (inclusive) to i1 (exclusive), counted from adjustedStart, into the arrays
	 * already in data.
	 */
	protected void fillBuckets(Map<Stats, double[]> data, int adjustedStart, int i0, int i1, Activity activity) throws InterruptedException {
		Granularity granularity = getGranularity();
		if (dataStats != null) {
			Granularity sessionGranularity = dataStats.getGranularity();
			// Number of precomputed buckets that form one session bucket; for example, level 1000
			// over precomputed level 100 gives 10.
			int sessionLevelWidth = granularity.level / sessionGranularity.level;
			for (int i = i0; i < i1; i++) {
				// For example, adjustedStart 5000, precomputed level 100, width 10 and i = 2 give
				// 50 + 20 = 70, so buckets 70..80 are read.
				int start = adjustedStart / sessionGranularity.level + i * sessionLevelWidth;
				// Clamped so the last session bucket does not reach past the precomputed buckets.
				int end = Math.min(dataStats.getBucketCount(), start + sessionLevelWidth);
				double min = dataStats.getMin(start, end);
				double max = dataStats.getMax(start, end);
				double avg = dataStats.getRangeAverage(start, end);
				data.get(Stats.MIN)[i] = min;
				data.get(Stats.AVG)[i] = avg;
				data.get(Stats.MAX)[i] = max;
				activity.checkStop();
			}
        } else {
            for (int i = i0; i < i1; i++) {
                int start = adjustedStart + i * granularity.level;
                // Each bucket's raw range is clamped to the backing session's length.
                int end = Math.min(session.getLength(), start + granularity.level);
                // Each bucket's child activity gets an equal share of the parent's progress, 1/(i1
                // - i0).
                double[] sessionData = session.getData(start, end, activity.getChildActivity(1/(double)(i1 - i0)));
                data.get(Stats.MIN)[i] = ArrayTools.min(sessionData);
                data.get(Stats.AVG)[i] = ArrayTools.avg(sessionData);
                data.get(Stats.MAX)[i] = ArrayTools.max(sessionData);
                activity.checkStop();
            }
        }
    }

	/**
	 * Closing this session also closes the backing session.
	 */
	public void close() {
		session.close();
	}
}
