/*
 * Holds per-bucket minimum and maximum arrays, plus their overall extremes, on top of the counts
 * and averages kept by BucketStats. Instances are built once from bucket arrays, or converted from
 * integer stats, and are then only read. writeReplace and restoreState copy the same fields to and
 * from DoubleStatsDataValue for persistence.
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

public class DoubleStatsData extends BucketStats
    implements Replaceable, SizeEstimateable
{

    public static final Resolvable RESOLVABLE = new Resolvable() {



		/* (non-Javadoc)
		 * @see com.zalvevio.data.persistence.Resolvable#getReplaceable()
		 */
		@Override
		public Replaceable getReplaceable() {
			return new DoubleStatsData();
		}



		/* (non-Javadoc)
		 * @see com.zalvevio.data.persistence.Resolvable#getValueObjectClass()
		 */
		@Override
		public Class<?> getValueObjectClass() {
			return DoubleStatsDataValue.class;
		}



	};

	private double[] minimums;

    private double[] maximums;

    private double min;

    private double max;

    /**
     * Both arrays must have granularity.getBucketCount(count) entries. They are kept as given, and
     * the overall min and max are derived from them here.
     */
    public DoubleStatsData(int count, Granularity granularity,  final double[] minimums, double[] averages, final double[] maximums) {
    	super(count, granularity, averages);
    	final int numBuckets = granularity.getBucketCount(count);
    	ArrayTools.checkLength(minimums, numBuckets);
    	ArrayTools.checkLength(maximums, numBuckets);
    	this.minimums = minimums;
    	this.maximums = maximums;
    	this.min = ArrayTools.min(minimums);
    	this.max = ArrayTools.max(maximums);
    }
    
    /* (non-Javadoc)
     * @see com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable#getEstimatedSizeInBytes()
     */
    @Override
    public int getEstimatedSizeInBytes() {
        // Counts a fixed 64 bytes plus the two bucket arrays.
        return 64 + EstimateSize.of(minimums) + EstimateSize.of(maximums);
    }

    /**
     * Converts integer stats by widening their minimum and maximum arrays to doubles and reusing
     * the averages array.
     */
    public DoubleStatsData( IntStatsData statsData ) {
        this(statsData.getCount(), statsData.getGranularity(),
         ArrayTools.toDoubles(statsData.getMinimums()), 
          statsData.getAverages(), ArrayTools.toDoubles(statsData.getMaximums()));
    }


    public double[] getMinimums() {
        return minimums;
    }

    public double[] getMaximums() {
        return maximums;
    }

    /**
     * Searches the minimums over the given bucket range. getMax does the same over the maximums.
     */
    public double getMin(int fromBucket, int toBucket) {
        return ArrayTools.min(minimums, fromBucket, toBucket);
    }

    public double getMax(int fromBucket, int toBucket) {
        return ArrayTools.max(maximums, fromBucket, toBucket);
    }


    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    /**
     * Equality is by value. DoubleStatsDataReference relies on this to recognise its empty
     * placeholder, even when that placeholder comes back as a separately loaded object.
     */
    @Override
    public boolean equals( Object o ) {
    	if (o == this) {
    		return true;
    	}
    	if (o instanceof DoubleStatsData) {
    		DoubleStatsData other = (DoubleStatsData)o;
    		return super.contentEquals(other) && 
    	        this.min == other.min && 
    	        this.max == other.max &&
    	        Arrays.equals(this.minimums, other.minimums) &&
    	        Arrays.equals(this.maximums, other.maximums);
    	} else {
    		return false;
    	}
    }

    @Override
    public int hashCode() {
        // Leaves out min and max. They are derived from the arrays, so equal objects still hash
        // alike.
        return 31 *(31 * super.contentHashCode() + Arrays.hashCode(minimums)) + Arrays.hashCode(maximums);
    }


    @Override
    public String toString() {
        return "DoubleStatsData["+getCount()+", "+getGranularity()+", "+min+", "+getAverage()+ ", "+max+ ", " + 
              Arrays.toString(minimums) + ", " + Arrays.toString(getAverages()) + ", " + Arrays.toString(maximums) + "]";
    }

	DoubleStatsData() {}

	@Override
	public void restoreState(Object state)  throws ObjectStreamException {
			DoubleStatsDataValue value = (DoubleStatsDataValue) state;
			super.readFrom(value);
			this.minimums = value.minimums;
			this.maximums = value.maximums;
			this.min = value.min;
			this.max = value.max;
	}
	
	public Object writeReplace() throws ObjectStreamException {
		DoubleStatsDataValue value = new DoubleStatsDataValue();
		super.writeTo(value);
		value.minimums = this.minimums;
		value.maximums = this.maximums;
		value.min = this.min;
		value.max = this.max;
		return value;
	}

}
