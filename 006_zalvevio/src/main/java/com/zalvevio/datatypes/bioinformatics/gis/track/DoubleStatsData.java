/*
 * Holds per-bucket minimum and maximum arrays for a sequence of n values at a given granularity,
 * with averages kept by AbstractStatsData. The overall minimum and maximum are worked out once, in
 * the constructor, from the bucket arrays; range queries merge buckets from start up to end.
 * Serialization goes through DoubleStatsDataValue, whose fields writeReplace and restoreState copy
 * one to one.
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

public class DoubleStatsData extends AbstractStatsData implements Replaceable, SizeEstimateable {

	/**
	 * One entry per bucket, with granularity.getBucketCount(n) entries in each array.
	 */
	private double[] minimums;
	private double[] maximums;
	
	/**
	 * Overall extremes are cached so that callers such as track sessions can read the value range
	 * without scanning the arrays.
	 */
	private double min;
	private double max;
	
	public DoubleStatsData(int n, Granularity granularity, double[] minimums, double[] averages, double[] maximums) {
		super(n, granularity, averages);
		int bucketCount = granularity.getBucketCount(n);
		// Each array must have exactly one entry per bucket for n values at this granularity.
		ArrayTools.checkLength(minimums, bucketCount); this.minimums = minimums;
		ArrayTools.checkLength(maximums, bucketCount); this.maximums = maximums;
		min = ArrayTools.min(minimums);
		max = ArrayTools.max(maximums);
	}

	@Override
	public int getEstimatedSizeInBytes() {
		return 64 + EstimateSize.of(minimums) + EstimateSize.of(maximums);
	}

	public DoubleStatsData(IntStatsData sd) {
		// Integer minimums and maximums are widened to doubles; the averages are passed on
		// unchanged.
		this(sd.getSize(), sd.getGranularity(), ArrayTools.toDoubles(sd.getMinimums()), sd.getAverages(), ArrayTools.toDoubles(sd.getMaximums()));
	}
	
	public double[] getMinimums() {
		// Returns the stored array itself, so changes made by a caller also change this object.
		return minimums;
	}
	
	public double[] getMaximums() {
		return maximums;
	}

	/**
	 * Merges buckets from start up to, but not including, end.
	 */
	public double getMin(int start, int end) {
		return ArrayTools.min(minimums, start, end);
	}
	public double getMax(int start, int end) {
		return ArrayTools.max(maximums, start, end);
	}

	public double getMin() {
		return min;
	}
	public double getMax() {
		return max;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj==this) return true;
		if (!(obj instanceof DoubleStatsData)) return false;
		final DoubleStatsData other = (DoubleStatsData)obj;
		return 
			super.equalsBase(other) &&
			this.min == other.min &&
			this.max == other.max &&
			Arrays.equals(this.minimums, other.minimums) &&
			Arrays.equals(this.maximums, other.maximums);
	}
	
	@Override
	public int hashCode() {
		// The cached min and max are left out of the hash; objects that are equal have equal
		// arrays, so their hashes still match.
		int result = super.hashCodeBase();
		result = 31*result + Arrays.hashCode(this.minimums);
		result = 31*result + Arrays.hashCode(this.maximums);
		return result;
	}

	@Override
	public String toString() {
		return "DoubleStatsData["+
			getSize()+", "+
			getGranularity()+", "+
			min + ", " + getAvg() + ", " + max + ", " +
			Arrays.toString(minimums) + ", " +
			Arrays.toString(getAverages()) + ", " +
			Arrays.toString(maximums)+
			"]";
	}
	
	DoubleStatsData() {
		//Restored by Resolvable
	}

	public static final Resolvable RESOLVABLE = new Resolvable() {
		@Override public Replaceable getReplaceable() {
			return new DoubleStatsData();
		}
		@Override public Class<?> getValueObjectClass() {
			return DoubleStatsDataValue.class;
		}
	};

	
	@Override public void restoreState(Object vo) throws ObjectStreamException {
		// The base fields are restored first, then the arrays and the cached extremes are taken
		// directly from the value.
		DoubleStatsDataValue v = (DoubleStatsDataValue)vo;
		restoreStateBase(v);
		minimums = v.minimums;
		maximums = v.maximums;
		min = v.min;
		max = v.max;
	}

	@Override public Object writeReplace() throws ObjectStreamException {
		DoubleStatsDataValue v = new DoubleStatsDataValue();
		writeReplaceBase(v);
		v.minimums = minimums;
		v.maximums = maximums;
		v.min = min;
		v.max = max;
		return v;
	}

	
}
