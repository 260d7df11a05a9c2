/*
 * Holds per-bucket minimum and maximum ints for n values split by a granularity, on top of the
 * averages kept by AbstractStatsData, and caches the overall min and max. IntStatsDataAccumulator
 * builds it, and the int tracklet stores it and reads its min, max and granularity when it creates
 * track sessions. writeReplace and restoreState move all four fields through an IntStatsDataValue.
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

public class IntStatsData extends AbstractStatsData implements Replaceable, SizeEstimateable {
	private int[] minimums;
	private int[] maximums;
	private int min;
	private int max;

	/**
	 * Both arrays must have granularity.getBucketCount(n) entries, which ArrayTools.checkLength
	 * checks. The arrays are kept as given, and the overall min and max are the smallest bucket
	 * minimum and the largest bucket maximum.
	 */
	public IntStatsData(int n, Granularity granularity, int[] minimums, double[] averages, int[] maximums) {
		super(n, granularity, averages);

		int bucketCount = granularity.getBucketCount(n);

		ArrayTools.checkLength(minimums, bucketCount);
		ArrayTools.checkLength(maximums, bucketCount);

		this.minimums = minimums;
		this.maximums = maximums;
		min = ArrayTools.min(minimums);
		max = ArrayTools.max(maximums);
	}

	public int getEstimatedSizeInBytes() {
		// Adds a fixed 48 bytes to the estimated sizes of the two int arrays; the averages array
		// is not counted here.
		return 48 + EstimateSize.of(minimums) + EstimateSize.of(maximums);
	}

	public int[] getMinimums() {
		return minimums;
	}

	public int[] getMaximums() {
		return maximums;
	}

	/**
	 * start and end index buckets, not value positions.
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
		if (obj == this) {
			return true;
		}

		if (!(obj instanceof IntStatsData)) {
			return false;
		}

		IntStatsData other = (IntStatsData) obj;

		// min and max are compared as well, although they follow from the arrays when the
		// constructor is used.
		return super.equalsBase(other) && min == other.min && max == other.max && Arrays.equals(minimums, other.minimums)
				&& Arrays.equals(maximums, other.maximums);
	}

	@Override
	public int hashCode() {
		// Leaves out min and max; objects that are equal still hash alike, because equals also
		// compares the arrays.
		int result = super.hashCodeBase();

		result = 31 * result + Arrays.hashCode(minimums);
		result = 31 * result + Arrays.hashCode(maximums);

		return result;
	}

	@Override
	public String toString() {
		return "IntStatsData[" + getSize() + ", " + getGranularity() + ", " + min + ", " + getAvg() + ", " + max + ", "
				+ Arrays.toString(minimums) + ", " + Arrays.toString(getAverages()) + ", " + Arrays.toString(maximums) + "]";
	}

	/**
	 * Blank instance for RESOLVABLE, filled only by restoreState.
	 */
	IntStatsData() {
	}

	public static final Resolvable RESOLVABLE = new Resolvable() {

		public Replaceable getReplaceable() {
			return new IntStatsData();
		}

		public Class<?> getValueObjectClass() {
			return IntStatsDataValue.class;
		}
	};

	public void restoreState(Object o) throws ObjectStreamException {
		IntStatsDataValue v = (IntStatsDataValue) o;

		super.restoreStateBase(v);

		minimums = v.minimums;
		maximums = v.maximums;
		min = v.min;
		max = v.max;
	}

	public Object writeReplace() throws ObjectStreamException {
		IntStatsDataValue v = new IntStatsDataValue();

		super.writeReplaceBase(v);

		v.minimums = minimums;
		v.maximums = maximums;
		v.min = min;
		v.max = max;

		return v;
	}
}
