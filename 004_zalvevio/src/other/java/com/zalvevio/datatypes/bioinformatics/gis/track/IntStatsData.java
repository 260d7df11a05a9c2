/*
 * Holds per-bucket integer minimums and maximums for a track, alongside the length, granularity
 * and means kept by the parent class, plus an overall min and max. The constructor derives the
 * overall min and max once from the arrays, and bucket-range queries delegate to ArrayTools.
 * Equality and hashing cover the arrays and the parent's stats. writeReplace and restoreState copy
 * every field to and from IntStatsDataValue.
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

public class IntStatsData extends AbstractStatsData implements Replaceable, SizeEstimateable  {



	private int[] minimums;
	private int[] maximums;
	private int min;
	private int max;


	/**
	 * Both arrays must have exactly granularity.getBucketCount(length) entries. They are stored as
	 * given, not copied, so getMinimums and getMaximums return the caller's arrays.
	 */
	public IntStatsData(int length, Granularity granularity, int[] minimums, double[] means, int[] maximums) {
		super( length, granularity, means);
		int bucketCount = granularity.getBucketCount( length);
		ArrayTools.checkLength( minimums, bucketCount);
		ArrayTools.checkLength( maximums, bucketCount);
		this.minimums = minimums;
		this.maximums = maximums;
		this.min = ArrayTools.min( minimums);
		this.max = ArrayTools.max( maximums);
	}


	
	@Override
	public int getEstimatedSizeInBytes() {
		// Adds a fixed 48 bytes to the estimated sizes of the two int arrays; the means are not
		// counted here.
		return 48 + 
		EstimateSize.of( minimums) 
		+ EstimateSize.of( maximums);
	}

	
	public int[] getMinimums() {
		return minimums;
	}
	
	public int[] getMaximums() {
		return maximums;
	}
	
	public int getMin( int bucketStart, int bucketEnd) {
		return ArrayTools.min( minimums, bucketStart, bucketEnd);
	}
	
	public int getMax( int bucketStart, int bucketEnd) {
		return ArrayTools.max( maximums, bucketStart, bucketEnd);
	}
	
	public int getMin() {
		return min;
	}
	
	public int getMax() {
		return max;
	}
	
	@Override
	public boolean equals(Object o) {
		if( o == this) {
			return true;
		}
		if( ! (o instanceof IntStatsData)) {
			return false;
		}
		IntStatsData d = (IntStatsData) o;
		return super.statsEquals( d) && min == d.min && max == d.max && Arrays.equals( minimums, d.minimums) && Arrays.equals( maximums, d.maximums);
	}

	@Override
	public int hashCode() {
		// min and max are left out of the hash. Equal objects still hash alike, because equals
		// compares them along with the arrays.
		int hash = super.statsHashCode();
		hash = 31 * hash + Arrays.hashCode( minimums);
		return 31 * hash + Arrays.hashCode( maximums);
	}


	@Override
	public String toString() {
		return "IntStatsData[" + getLength() + ", " + getGranularity() + ", " + min + ", " + getMean() + ", " + max + ", " + Arrays.toString( minimums) + ", " + Arrays.toString( getMeans()) + ", " + Arrays.toString( maximums) + "]";
	}


	/**
	 * Used by RESOLVABLE to create a blank instance whose fields restoreState then fills.
	 */
	IntStatsData() {

	}

	public final static Resolvable RESOLVABLE = new Resolvable() {

		@Override
		public Replaceable getReplaceable() {
			return new IntStatsData();
		}

		@Override
		public Class<?> getValueObjectClass() {
			return IntStatsDataValue.class;
		}

	};


	@Override
	public void restoreState(Object value_) throws ObjectStreamException {
		// The overall min and max are taken from the value as stored rather than recomputed from
		// the arrays.
		IntStatsDataValue value = (IntStatsDataValue) value_;
		super.restoreStats( value);
		minimums = value.minimums;
		maximums = value.maximums;
		min = value.min;
		max = value.max;
	}


	@Override
	public Object writeReplace() throws ObjectStreamException {
		IntStatsDataValue value = new IntStatsDataValue();
		super.writeStats( value);
		value.minimums = minimums;
		value.maximums = maximums;
		value.min = min;
		value.max = max;
		return value;
	}


}
