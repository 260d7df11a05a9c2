/*
 * Holds per-bucket averages of a value over n positions at one granularity, together with the
 * overall average, which is computed once in the constructor. Averages over a run of buckets
 * weight a partial last bucket by the positions it really covers. The base equality, hash and
 * value-object conversion methods are for subclasses to build on.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.data.bioinformatics.gis.track.AbstractStatsDataValue;

import java.util.Arrays;

public abstract class AbstractStatsData {

    private int n;
    private Granularity granularity;
    private double[] averages;
    private double avg;

    public AbstractStatsData(final int n, final Granularity granularity, final double[] averages) {
        final int bucketCount = granularity.getBucketCount(n);
        // The array length must equal the bucket count that the granularity gives for n.
        ArrayTools.checkLength(averages, bucketCount);
        this.n = n;
        this.granularity = granularity;
        this.averages = averages;
        this.avg = getAverage(averages, 0, averages.length);
    }

    /**
     * When the range ends at the last bucket, spans at least two buckets, and n is not a multiple
     * of the level, the short last bucket is weighted by its size; e.g. n=250 and level 100 give
     * mod 50, count 250, and (200*avg(first two) + 50*last)/250.
     */
    private double getAverage(final double[] averages, final int start, final int end) {
        if (end == averages.length && start < end - 1) {
            final int mod = n % granularity.level;
            if (0 < mod) {
                final int count = (end - start - 1) * granularity.level + mod;
                final double a;
                a = (end - start - 1) * granularity.level * ArrayTools.avg(averages, start, end - 1) + mod * averages[end - 1];
                return a / count;
            }
        }
        return ArrayTools.avg(averages, start, end);
    }

    public final double[] getAverages() {
        return averages;
    }

    public final double getAvg(final int start, final int end) {
        return getAverage(averages, start, end);
    }

    public final double getAvg() {
        return avg;
    }

    public final int getSize() {
        return n;
    }

    public final int getBucketCount() {
        return averages.length;
    }

    public final Granularity getGranularity() {
        return granularity;
    }

    protected final boolean equalsBase(final AbstractStatsData o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof AbstractStatsData)) {
            return false;
        }

        final AbstractStatsData other = (AbstractStatsData) o;

        // avg is compared by its bit pattern, so two NaN averages count as equal.
        return this.n == other.n
            && this.granularity == other.granularity
            && Double.doubleToLongBits(this.avg) == Double.doubleToLongBits(other.avg)
            && Arrays.equals(this.averages, other.averages);
    }

    /**
     * avg is left out of the hash; only fields that equalsBase compares are used, so equal objects
     * still hash alike.
     */
    protected final int hashCodeBase() {
        int result = 19;
        result = 31 * result + this.n;
        result = 31 * result + this.granularity.hashCode();
        result = 31 * result + Arrays.hashCode(this.averages);
        return result;
    }

    AbstractStatsData() {} /* for serialization */

    /**
     * The granularity is looked up from the stored level; the array is taken from the value object
     * as it is.
     */
    protected final void restoreStateBase(final AbstractStatsDataValue val) {
        n = val.n;
        granularity = Granularity.forBucketSize(val.granularity);
        averages = val.averages;
        avg = val.avg;
    }

    /**
     * Counterpart of restoreStateBase: the granularity is stored as its level.
     */
    protected final void writeReplaceBase(final AbstractStatsDataValue val) {
        val.n = n;
        val.granularity = granularity.level;
        val.averages = averages;
        val.avg = avg;
    }
}
