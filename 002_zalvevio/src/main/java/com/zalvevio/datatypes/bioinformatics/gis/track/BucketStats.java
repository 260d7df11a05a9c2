package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.data.bioinformatics.gis.track.AbstractStatsDataValue;

import java.util.Arrays;

/**
 * Class for storing the averages in the different buckets of a track
 */
public abstract class BucketStats {
    private int count;

    private Granularity granularity;

    private double[] averages;

    private double average;

    /**
     * Class for storing the average level of seen values in different buckets, and the number of seen values.
     * 
     * @param count the count of the key (seen values)
     * @param granularity the level of grouping within the buckets
     * @param averages the averages within the buckets
     */
    public BucketStats(int count, Granularity granularity, double[] averages) {
        // averages must hold exactly granularity.getBucketCount(count) entries.
        ArrayTools.checkLength(averages, granularity.getBucketCount(count));
        this.count = count;
        this.granularity = granularity;
        this.averages = averages;
        // Computed once here, with the same partial-bucket weighting as averageBetween.
        this.average = rangeAverage(averages, 0, averages.length);
    }

    // The last bucket may be only partly filled, so it is weighted by its actual size
    private double rangeAverage(double[] averages, int firstIdx, int endIdx) {
        // Weighting applies only when the range ends at the last bucket and covers more than one
        // bucket. A single bucket returns its own value.
        if (endIdx == averages.length && firstIdx < endIdx - 1) {
            // If count is a multiple of the level, the last bucket is full and the plain mean is
            // used.
            int lastBucketSize = count % granularity.level;
            if (0 < lastBucketSize) {
                // Example: count 25, level 10, averages {1, 2, 4}. The last bucket holds 5 items
                // and itemCount is 2*10+5=25, giving (20*1.5 + 5*4)/25 = 2.0.
                int itemCount = (endIdx - firstIdx - 1) * granularity.level + lastBucketSize;
                return ((endIdx - firstIdx - 1) * granularity.level * ArrayTools.avg(averages, firstIdx, endIdx - 1) + lastBucketSize * averages[endIdx - 1])
                        / itemCount;
            }
        }
        return ArrayTools.avg(averages, firstIdx, endIdx);
    }

    /**
     * Get the averages
     * 
     * @return always a vector that has the same size as bucketCount
     */
    public final double[] getAverages() {
        return averages;
    }

    public final double averageBetween(int firstIdx, int endIdx) {
        return rangeAverage(averages, firstIdx, endIdx);
    }

    public final double getAverage() {
        return average;
    }

    /**
     * Get the count of the track key (seen values)
     */
    public final int getCount() {
        return count;
    }

    /**
     * Get the number of buckets
     */
    public final int getBucketCount() {
        return averages.length;
    }


    /**
     * Get the granularity = level of grouping within the buckets
     */
    public final Granularity getGranularity() {
        return granularity;
    }


    protected final boolean contentEquals(BucketStats bucketStats) {
        if (bucketStats == this) {
            return true;
        }
        if (!(bucketStats instanceof BucketStats)) {
            return false;
        }
        BucketStats s = (BucketStats) bucketStats;
        // Comparing bit patterns makes NaN equal NaN and keeps 0.0 distinct from -0.0.
        return this.count == s.count && this.granularity == s.granularity && Double.doubleToLongBits(this.average) == Double.doubleToLongBits(s.average) &&

        Arrays.equals(this.averages, s.averages);
    }


    protected final int contentHashCode() {
        int result = 19;
        result = 31 * result + count;
        result = 31 * result + granularity.hashCode();
        // average is left out, which keeps equal objects hashing equally.
        result = 31 * result + Arrays.hashCode(averages);
        return result;
    }

    /**
     * Used before readFrom fills the fields.
     */
    BucketStats() {

    }

    protected final void readFrom(AbstractStatsDataValue src) {
        this.count = src.n;
        // Granularity is stored as its level and mapped back with forBucketSize.
        this.granularity = Granularity.forBucketSize(src.granularity);
        this.averages = src.averages;
        this.average = src.avg;
    }

    protected final void writeTo(AbstractStatsDataValue dst) {
        dst.n = this.count;
        dst.granularity = this.granularity.level;
        // The averages array is shared with the value object, not copied.
        dst.averages = this.averages;
        dst.avg = this.average;
    }
}
