/*
 * Extends the per-bucket graph values of StatsData with per-bucket minimum and maximum arrays,
 * plus the overall min and max derived from them. The number of buckets comes from the granularity
 * applied to the expected length. Persistence copies every field as-is to and from a
 * DoubleStatsDataValue.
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

public class DoubleStatsData extends StatsData implements Replaceable, SizeEstimateable {
	
	private double [] minimums;
	private double [] maximums;
	
	private double min;
	private double max;
	
	/**
	 * Both arrays must hold exactly the bucket count that statsGranularity gives for
	 * expectedLength, or ArrayTools.checkLength rejects them. The overall min and max are computed
	 * once here. The arrays are stored and later returned as the same references, so callers must
	 * not change them, or the cached min and max will no longer match.
	 */
	public DoubleStatsData(int expectedLength, Granularity statsGranularity, double [] minimums, double [] graphValues, double [] maximums) {
		super(expectedLength, statsGranularity, graphValues);
		int bucketcount = statsGranularity.getBucketCount(expectedLength);
		ArrayTools.checkLength(minimums, bucketcount);
		ArrayTools.checkLength(maximums, bucketcount);
		this.minimums = minimums;
		this.maximums = maximums;
		this.min = ArrayTools.min(minimums);
		this.max = ArrayTools.max(maximums);
	}
	
	public int getEstimatedSizeInBytes() {
		return 64 + 
				EstimateSize.of(minimums) + 
				EstimateSize.of(maximums);
	}
	
	/**
	 * Converts integer stats by widening their minimum and maximum arrays to doubles. The graph
	 * values are passed on unchanged.
	 */
	public DoubleStatsData(IntStatsData intstats) {
		this(
				intstats.getExpectedLength(), 
				intstats.getStatsGranularity(), 
				ArrayTools.toDoubles(intstats.getMinimums()), 
				intstats.getGraphValues(), 
				ArrayTools.toDoubles(intstats.getMaximums()));
	}
	
	public double [] getMinimums() {
		return minimums;
	}
	
	public double [] getMaximums() {
		return maximums;
	}
	
	/**
	 * Start and end are bucket indices into the minimums array, interpreted as ArrayTools.min
	 * interprets its range.
	 */
	public double getMin(int start, int end) {
		return ArrayTools.min(this.minimums, start, end);
	}
	
	public double getMax(int start, int end) {
		return ArrayTools.max(this.maximums, start, end);
	}
	
	public double getMin() {
		return this.min;
	}
	
	public double getMax() {
		return this.max;
	}
	
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof DoubleStatsData))
			return false;
		DoubleStatsData other = (DoubleStatsData) obj;
		return 
			super.statsEquals(other) &&
			this.min == other.min && 
			this.max == other.max &&
			Arrays.equals(this.minimums, other.minimums) &&
			Arrays.equals(this.maximums, other.maximums);
	}

	/**
	 * Uses only the superclass hash and the two arrays, all of which equals also compares, so
	 * equal objects hash the same.
	 */
	public int hashCode() {
		return 
			31 * (31 * super.statsHashCode() + 
			Arrays.hashCode(this.minimums)) + 
			Arrays.hashCode(this.maximums);
	}

	public String toString() {
		return "DoubleStatsData["+getExpectedLength()+", "+getStatsGranularity()+", "+min+", "+getMean()+", "+max+", "+ Arrays.toString(minimums)+", "+ Arrays.toString(getGraphValues())+", "+ Arrays.toString(maximums)+"]";
	}

	// For Persistence
	DoubleStatsData() {
	}

	public static final Resolvable RESOLVABLE = new Resolvable() {

		public Replaceable getReplaceable() {
			return new DoubleStatsData();
		}

		public Class<?> getValueObjectClass() {
			return DoubleStatsDataValue.class;
		}
	};

	/**
	 * The overall min and max are taken from the stored value rather than recomputed, and the
	 * array lengths are not checked again.
	 */
	public void restoreState(Object value) throws ObjectStreamException {
		DoubleStatsDataValue dsdv = (DoubleStatsDataValue) value;
		super.restoreStateStatsData(dsdv);
		this.minimums = dsdv.minimums;
		this.maximums = dsdv.maximums;
		this.min = dsdv.min;
		this.max = dsdv.max;
	}

	public Object writeReplace() throws ObjectStreamException {
		DoubleStatsDataValue result = new DoubleStatsDataValue();
		super.writeReplaceStatsData(result);
		result.minimums = minimums;
		result.maximums = maximums;
		result.min = min;
		result.max = max;
		return result;
	}
}
