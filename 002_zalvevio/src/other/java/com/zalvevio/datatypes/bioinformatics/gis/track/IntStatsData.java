/*
 * Holds per-bucket integer minimums and maximums for a track, extending BucketStats, which keeps
 * count, granularity and per-bucket averages. The constructor checks both arrays against the
 * bucket count the granularity gives for the length, and derives the overall min and max from
 * them. Serialization goes through IntStatsDataValue, with writeReplace and restoreState copying
 * the base fields plus both arrays and both extremes.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.lazyreference.EstimateSize;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.IntStatsDataValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Arrays;

public class IntStatsData extends BucketStats implements Replaceable, SizeEstimateable {
	private int[] minimums;
	private int[] maximums;
	/**
	 * These are the overall extremes, the smallest minimum and the largest maximum. They are
	 * cached at construction or restore rather than recomputed by the getters.
	 */
	private int min;
	private int max;

	public static final Resolvable RESOLVABLE = new Resolvable() {
        @Override
        public Replaceable getReplaceable() {
            return new IntStatsData();
        }

        @Override
        public Class<?> getValueObjectClass() {
            return IntStatsDataValue.class;
        }
    };

	public IntStatsData(int length, Granularity granularity, int[] minimums, double[] averages, int[] maximums) {
		super(length, granularity, averages);
		int bucketCount = granularity.getBucketCount(length);
		// Each array needs one entry per bucket. They are stored without copying, so the caller
		// must not change them afterwards.
		ArrayTools.checkLength(minimums, bucketCount);
		ArrayTools.checkLength(maximums, bucketCount);
		this.minimums = minimums;
		this.maximums = maximums;
		min = ArrayTools.min(minimums);
		max = ArrayTools.max(maximums);
	}
	@Override
	public int getEstimatedSizeInBytes() {
		return 48+EstimateSize.of(minimums)+EstimateSize.of(maximums);
	}

	/**
	 * Returns the stored array itself, so changing it would leave the cached min out of step.
	 */
	public int[] getMinimums() {
		return minimums;
	}
	public int[] getMaximums() {
		return maximums;
	}
	/**
	 * start and end index buckets, not chromosome positions.
	 */
	public int getMin(int start, int end) {
		return ArrayTools.min(minimums, start, end);
	}
	public int getMax(int start, int end) {
		return ArrayTools.max(maximums, start, end);
	}
	public int getMin() {
		return min;
	}
	public int getMax() {
		return max;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj==this) {
			return true;
		}
		if(!(obj instanceof IntStatsData)) {
			return false;
		}
		IntStatsData d = (IntStatsData)obj;
		// Compares the base content first, then the cached extremes and both bucket arrays.
		return super.contentEquals(d) 
		   && min==d.min
		   && max==d.max
		   && Arrays.equals(minimums, d.minimums)
		   && Arrays.equals(maximums, d.maximums);
	}
	@Override
	public int hashCode() {
		// Combines the base hash with the hashes of both bucket arrays.
		return 31*(31*super.contentHashCode()+Arrays.hashCode(minimums))+Arrays.hashCode(maximums);
	}
	@Override
	public String toString() {
		return "IntStatsData[" + getCount() + ", " + getGranularity() + ", " + min + ", " + getAverage() + ", " + max + ", " + Arrays.toString(minimums) + ", " + Arrays.toString(getAverages()) + ", " + Arrays.toString(maximums) + "]";
	}
	
    // Used by RESOLVABLE when restoring serialized stats
    IntStatsData() {
    }
	
    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        // Restores min and max as they were stored instead of recomputing them from the arrays.
        IntStatsDataValue value2 = (IntStatsDataValue) value;
        super.readFrom(value2);
        this.minimums = value2.minimums;
        this.maximums = value2.maximums;
        this.min = value2.min;
        this.max = value2.max;
    }

    /**
     * The value object shares this object's arrays rather than copies of them.
     */
    public Object writeReplace() throws ObjectStreamException {
        IntStatsDataValue value = new IntStatsDataValue();
        super.writeTo(value);
        value.minimums = this.minimums;
        value.maximums = this.maximums;
        value.min = this.min;
        value.max = this.max;
        return value;
    }

}
