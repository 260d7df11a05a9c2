/*
 * Holds per-bucket averages of a track, the number of positions they cover, the bucket granularity
 * and the overall average. When the position count is not a multiple of the bucket size, the
 * overall average and range averages weight the final, shorter bucket by the positions it really
 * covers. Instances come from the constructor or from the no-argument constructor followed by
 * readFrom. Subclasses compare and hash them with isSameAs and hashValue and copy the fields out
 * with writeTo.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.data.bioinformatics.gis.track.AbstractStatsDataValue;

import java.util.Arrays;

/**
 * Precomputed statistics data for track types relying on average data backing.
 */
public abstract class AbstractStatsData {
	private int count;
	private Granularity granularity;
	private double average;
    private double[] averages;

	public AbstractStatsData(int count, Granularity granularity, double[] averages) {
        // The array length must equal the bucket count for count positions at this granularity.
        ArrayTools.checkLength(averages, granularity.getBucketCount(count));
		this.count = count;
		this.granularity = granularity;
        this.averages = averages;
        this.average = weightedAverage(averages, 0, averages.length);
    }

    /**
     * Weighting applies only when the range reaches the last bucket and spans at least two
     * buckets. For example, count 250, level 100 and averages 1, 2, 4 give (200 × 1.5 + 50 × 4) /
     * 250 = 2.0.
     */
    private double weightedAverage(double[] averages, int start, int end) {
        if (end == averages.length
                && start < end - 1) {
            // The last bucket may cover fewer positions than the others, so weight it accordingly
            int onesInLast = count % granularity.level;
            if (0 < onesInLast) {
                int k = (end - start - 1)*granularity.level + onesInLast;
                return ((end - start - 1)*granularity.level * ArrayTools.avg(averages, start, end - 1) + onesInLast * averages[end - 1]) / k;
            } else {
                return ArrayTools.avg(averages, start, end);
            }
        } else {
            return ArrayTools.avg(averages, start, end);
        }
    }

    public final double[] getAverages() {
        return averages;
    }

    public final double getRangeAverage(int start, int end) {
        return weightedAverage(averages, start, end);
    }

    public final double getAverage() {
		return average;
	}

	public final int getCount() {
		return count;
	}

	public final int getBucketCount() {
		return averages.length;
	}

	public final Granularity getGranularity() {
		return granularity;
	}

    protected final boolean isSameAs(AbstractStatsData otherData) {
		if (otherData == this) return true;
		if (!(otherData instanceof AbstractStatsData)) return false;
		return count == otherData.count
				&& granularity == otherData.granularity
				&& Double.doubleToLongBits(average) == Double.doubleToLongBits(otherData.average)
				&& Arrays.equals(averages, otherData.averages);
	}

	protected final int hashValue() {
		return 31*(31*(31*19 + count) + granularity.hashCode()) + Arrays.hashCode(averages);
	}

	/**
	 * Leaves every field unset until readFrom is called.
	 */
	AbstractStatsData() {
	}

	protected final void readFrom(AbstractStatsDataValue value) {
		this.count = value.n;
		// The granularity is stored as its bucket size and mapped back to a Granularity here.
		this.granularity = Granularity.forBucketSize(value.granularity);
		this.averages = value.averages;
		this.average = value.avg;
	}

	protected final void writeTo(AbstractStatsDataValue value) {
		value.n = count;
		value.granularity = granularity.level;
		value.averages = averages;
		value.avg = average;
	}
}
