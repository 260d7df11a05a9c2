/*
 * Holds summary statistics for a run of locations split into granularity buckets: per-bucket
 * minimum and maximum arrays, averages kept by the superclass, and an overall min and max. The
 * constructor checks the arrays against the bucket count and computes the overall values once,
 * while range queries scan the stored arrays. Instances can also be built from IntStatsData by
 * widening its arrays. Persistence goes through DoubleStatsDataValue, with writeReplace and
 * restoreState moving the same fields in each direction.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.lazyreference.EstimateSize;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.DoubleStatsDataValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Arrays;

/**
 * Stats data backed by double values, with per-bucket minimums and maximums.
 */
public class DoubleStatsData extends AbstractStatsData implements Replaceable, SizeEstimateable {


    /**
     * One entry per bucket; the arrays passed in are kept by reference, so changes made through
     * them or through the getters show up here.
     */
    private double[] minimums;
    private double[] maximums;

    /**
     * Overall extremes, set in the constructor or on restore and not recomputed afterwards.
     */
    private double min;
    private double max;

    /**
     * Create a stats data object which is backed by double values.
     *
     * @param locationCount the number of locations that the data covers.
     * @param granularity   the granularity of data used to estimate mins and maxes.
     * @param min           the min values
     * @param avg           the average values
     * @param max           the max values
     */
    public DoubleStatsData(final int locationCount, final Granularity granularity, final double[] min, final double[] avg, final double[] max) {
        super(locationCount, granularity, avg);
        // Check that the arrays match the bucket count of the granularity.
        final int expectedNumBuckets = granularity.getBucketCount(locationCount);
        // Both arrays must have exactly the bucket count for locationCount at this granularity,
        // checked before anything is stored.
        ArrayTools.checkLength(min, expectedNumBuckets);
        ArrayTools.checkLength(max, expectedNumBuckets);
        this.minimums = min;
        this.maximums = max;

        // Overall min comes from the minimums array and overall max from the maximums array, e.g.
        // minimums {2, -1, 4} and maximums {5, 3, 9} give min -1 and max 9.
        this.min = ArrayTools.min(min);
        this.max = ArrayTools.max(max);
    }

    @Override
    public int getEstimatedSizeInBytes() {
        // A fixed 64 bytes plus the two arrays; the averages array is not added here.
        int sizeInBytes = 64;
        sizeInBytes += EstimateSize.of(minimums);
        sizeInBytes += EstimateSize.of(maximums);
        return sizeInBytes;
    }

    /**
     * Create a stats data object which is backed by double values.
     *
     * @param toConvert source
     */
    public DoubleStatsData(final IntStatsData toConvert) {
        // Int minimums and maximums are widened to doubles, averages pass through unchanged, and
        // the delegated constructor repeats the length checks.
        this(toConvert.getCount(), toConvert.getGranularity(), ArrayTools.toDoubles(toConvert.getMinimums()), toConvert.getAverages(), ArrayTools.toDoubles(toConvert.getMaximums()));
    }

    /**
     * @return the min values
     */
    public double[] getMinimums() {
        return minimums;
    }

    /**
     * @return the max values
     */
    public double[] getMaximums() {
        return maximums;
    }

    public double getMin(final int startLocation, final int length) {
        // Indexes into the per-bucket array, so startLocation and length count buckets here.
        return ArrayTools.min(minimums, startLocation, length);
    }

    public double getMax(final int startLocation, final int length) {
        return ArrayTools.max(maximums, startLocation, length);
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DoubleStatsData)) {
            return false;
        }
        final DoubleStatsData other = (DoubleStatsData) o;
        // Compares the shared state via isSameAs, then the cached extremes and both arrays element
        // by element; with == on doubles a NaN min or max makes an instance unequal to every other
        // instance, including one restored from it.
        return super.isSameAs(other) && min == other.min && max == other.max && Arrays.equals(minimums, other.minimums)
                && Arrays.equals(maximums, other.maximums);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Hashes the same arrays that equals compares but leaves out min and max, so equal objects
        // still hash alike.
        int result = super.hashValue();
        result = prime * result + Arrays.hashCode(minimums);
        result = prime * result + Arrays.hashCode(maximums);
        return result;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        // Field order is count, granularity, overall min, average, overall max, then the minimum,
        // average and maximum arrays; labels[1] precedes the count and labels[0] goes before every
        // later field.
        buffer.append(labels[1].concat(String.valueOf(getCount())));
        buffer.append(labels[0]).append(getGranularity());
        buffer.append(labels[0]).append(min);
        buffer.append(labels[0]).append(getAverage());
        buffer.append(labels[0]).append(max);
        buffer.append(labels[0]).append(Arrays.toString(minimums));
        buffer.append(labels[0]).append(Arrays.toString(getAverages()));
        buffer.append(labels[0]).append(Arrays.toString(maximums));
        return buffer.toString();
    }


    // Persistence support
    public static int instanceCount;

    /**
     * Empty instance for the resolvable; every field stays unset until restoreState runs.
     */
    DoubleStatsData() {
    }

    public void restoreState(final Object v) throws ObjectStreamException {
        final DoubleStatsDataValue value = (DoubleStatsDataValue) v;
        // The cached min and max are taken as stored rather than recomputed, and the array lengths
        // are not checked again.
        super.readFrom(value);
        minimums = value.minimums;
        maximums = value.maximums;
        min = value.min;
        max = value.max;
    }

    public Object writeReplace() throws ObjectStreamException {
        final DoubleStatsDataValue value = new DoubleStatsDataValue();
        // Writes exactly the fields restoreState reads, so the two methods must change together.
        super.writeTo(value);
        value.minimums = minimums;
        value.maximums = maximums;
        value.min = min;
        value.max = max;
        return value;
    }


    private static final String[] labels;

    static {
        labels = new String[] { decode(""), decode("") };
    }

    // XOR-decodes a stored string
    private static String decode(final String encoded) {
        // Each character is XORed with a key that repeats every five positions, so the output has
        // the same length as the input.
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 101;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Resolvable used by the persistence system to create instances restored from DoubleStatsDataValue objects.
     */
    public static final Resolvable resolvable = new Resolvable() {

        @Override
        public Replaceable getReplaceable() {
            // Each call returns a new empty instance from the package-private constructor.
            return new DoubleStatsData();
        }

        @Override
        public Class<?> getValueObjectClass() {
            return DoubleStatsDataValue.class;
        }

    };


}
