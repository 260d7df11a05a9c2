package com.zalvevio.api.base.math;

import com.zalvevio.api.base.math.misc.SingleLong;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.math.FrequencyDistributionValue;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A frequency distribution table showing the number of times each of a
 * sequence of objects occurs.
 */
public final class FrequencyDistribution implements Iterable<FrequencyDistribution.Entry>, Replaceable
{
	/**
	 * This is NaN, so compare results with Double.isNaN; NaN is never == to itself.
	 */
	public static final double NO_VALUES = Double.NaN;

	private final SortedMap<Long, SingleLong> countMap;
	private long totalCount     = 0;
	private long sum            = 0;
	private long sumOfSquares   = 0;

	public interface Entry
	{
		public Long getElement();
		public long getCount();
		public long getCummulativeCount();
		public double getFraction();
		public double getCummulativeFraction();
	}

	public FrequencyDistribution()
	{
		this.countMap = new TreeMap<Long, SingleLong>();
	}

	/**
	 * Constructor that can be used to quickly populate this frequency distribution.
	 * The array has the form:
	 * <code>
	 * 	{element, count, element, count, element, count, ...}
	 * </code>
	 * <p>
	 * An example would: <code>FrequencyDistribution fd = new FrequencyDistribution(new long[]{5L, 2L, 8L, 3L});</code>
	 * which has 2 occurrences of 5 and 3 occurrences of 8.
	 * <p>
	 * The array must consist of complete element/count pairs; an array of odd
	 * length gives an exception.
	 * @param elementCountPairs start with element, then count, then element etc.
	 */
	public FrequencyDistribution(final long[] elementCountPairs)
	{
		this();
		// An odd-length array throws ArrayIndexOutOfBoundsException at the last element. Repeated
		// elements accumulate, and a negative count for an unseen element throws
		// IllegalArgumentException.
		for(int i = 0; i < elementCountPairs.length; i += 2)
		{
			this.add(elementCountPairs[i], elementCountPairs[i+1]);
		}
	}

	/**
	 * Constructor that can be used to quickly populate this frequency distribution.
	 * The syntax is:
	 * <code>
	 * 	new FrequencyDistribution(new long[][]{{element,element,element,...},{count,count,count,...}});
	 * </code>
	 * <p>
	 * An example would: <code>FrequencyDistribution fd = new FrequencyDistribution(new long[][]{{5,8}, {2,3}});</code>
	 * which has 2 occurrences of 5 and 3 occurrences of 8.
	 * <p>
	 * The data array must have 2 rows of equal length.
	 */
	public FrequencyDistribution(final long[][] elementCounts)
	{
		this();
		if (elementCounts.length != 2)
		{
			throw new IllegalArgumentException("The count array must have exactly 2 rows, but received " + elementCounts.length + " rows.");
		}
		// The row lengths are not compared. A shorter count row throws
		// ArrayIndexOutOfBoundsException, and extra counts are ignored.
		for(int i=0; i < elementCounts[0].length; i++)
		{
			this.add(elementCounts[0][i], elementCounts[1][i]);
		}
	}
	
	/**
	 * Copy constructor.
	 */
	public FrequencyDistribution(final FrequencyDistribution other)
	{
		this.countMap   = new TreeMap<Long, SingleLong>(other.countMap);
		// Need to make a deep copy, the counters must not be shared with the other distribution
		for (Map.Entry<Long, SingleLong> entry : this.countMap.entrySet())
		{
			entry.setValue(new SingleLong(entry.getValue().n));
		}
		this.totalCount = other.totalCount;
		this.sum = other.sum;
		this.sumOfSquares = other.sumOfSquares;
	}

	/**
	 * Just compares the count maps.
	 */
	@Override
	public boolean equals(final Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (!(obj instanceof FrequencyDistribution))
		{
			return false;
		}
		// The totals are not compared; they follow from the map, because every change goes through
		// add.
		return this.countMap.equals((((FrequencyDistribution)obj).countMap));
	}

	@Override
	public int hashCode()
	{
		return this.countMap.hashCode();
	}

	/**
	 * Just outputs the count map.
	 */
	@Override
	public String toString()
	{
		return this.countMap.toString();
	}
	
	public boolean isEmpty()
	{
		return this.countMap.isEmpty();
	}

	/**
	 * Add the given amount to the frequency of the given element.
	 * @param element   the element to add to/remove from
	 * @param count     the amount to add/remove
	 */
	public void add(final Long element, final long count)
	{
		// A zero count returns before a new zero entry could be created.
		if(count == 0)return;
		// A null element makes the TreeMap lookup throw NullPointerException.
		SingleLong counter = this.countMap.get(element);
		if(counter == null)
		{
			if(count < 0)
			{
				throw new IllegalArgumentException("Cannot make frequency of element " + element + " negative (" + count + ")");
			}
			counter = new SingleLong(0);
			this.countMap.put(element, counter);
		}
		// The check runs before anything is changed, so a rejected call leaves the map and the
		// totals as they were. A new element with a negative count is rejected above before it is
		// inserted.
		if(counter.n + count < 0)
		{
			throw new IllegalArgumentException("Cannot make frequency of element " + element + " negative (" + (counter.n+count) + ")");
		}
		counter.n += count;
		this.totalCount += count;
		// The products wrap silently on long overflow. A removal subtracts the same product, so
		// sum stays consistent with the map.
		this.sum += count * element;
		this.sumOfSquares += count * element * element;

		// The map never holds an entry with count zero. Because of this, isEmpty, elementSet,
		// getMin and getMax agree with totalCount being zero.
		if (counter.n == 0 )
		{
			// No reason to keep it around for zero elements
			this.countMap.remove(element);
		}
	}
	
	/**
	 * Add the given count to the frequency of the given element.
	 */
	public void add(final long element, final long count)
	{
		this.add(Long.valueOf(element), count);
	}

	/**
	 * Increment the frequency of the given element by 1.
	 */
	public void add(final Long element)
	{
		this.add(element, 1);
	}
	
	/**
	 * Increment the frequency of the given element by 1.
	 */
	public void add(final long element)
	{
		this.add(Long.valueOf(element), 1);
	}


	/**
	 * Decrement the frequency of the given element by 1.
	 */
	public void remove(final Long element)
	{
		this.add(element, -1);
	}

	/**
	 * Decrement the frequency of the given element by 1.
	 */
	public void remove(final long element)
	{
		this.add(Long.valueOf(element), -1);
	}

	/**
	 * Add the elements and counts of the given FrequencyDistribution to those of this.
	 */
	public void addAll(final FrequencyDistribution fd)
	{
		for(Map.Entry<Long,SingleLong> entry : fd.countMap.entrySet())
		{
			final long element = entry.getKey();
			final long count   = entry.getValue().n;
			this.add(element, count);
		}
	}

	/**
	 * Returns an immutable set with the keys in the frequency distribution.
	 * Elements whose count has dropped to zero are not included.
	 * @return <code>Collections.unmodifiableSet(this.countMap.keySet())</code>
	 */
	public Set<Long> elementSet()
	{
		return Collections.unmodifiableSet(this.countMap.keySet());
	}
	
	/**
	 * Reset to an empty frequency distribution.
	 */
	public void clear()
	{
		this.countMap.clear();
		this.totalCount = 0;
		this.sum = 0;
		this.sumOfSquares = 0;
	}

	/**
	 * Returns the frequency of the given element. Note that if the user previously
	 * removed the value, this value would be zero.
	 */
	public long getCount(final Long element)
	{
		final SingleLong counter = this.countMap.get(element);
		if(counter == null)
		{
			return 0;
		}
		else
		{
			return counter.n;
		}
	}

	/**
	 * Returns the frequency of the given element.
	 */
	public long getCount(final long element)
	{
		return this.getCount(Long.valueOf(element));
	}

	/**
	 * Iterator that sequences the elements contained in this FrequencyDistribution
	 * in ascending order, together with their counts and cummulative counts.
	 */
	@Override
	public Iterator<FrequencyDistribution.Entry> iterator()
	{
		return new Iterator<FrequencyDistribution.Entry>()
		{
			// The totalCount is read once, so every entry of one pass shares the same denominator.
			private final Iterator<Map.Entry<Long, SingleLong>> iterator = countMap.entrySet().iterator();
			private final long   totalCount = FrequencyDistribution.this.totalCount;
			private long cummulativeCount = 0;

			@Override
			public boolean hasNext()
			{
				return iterator.hasNext();
			}

			@Override
			public FrequencyDistribution.Entry next()
			{
				final Map.Entry<Long, SingleLong> entry = iterator.next();
				final long count = entry.getValue().n;
				cummulativeCount += count;
				return new EntryImpl(entry.getKey(), count, cummulativeCount, totalCount);
			}

			@Override
			public void remove()
			{
				// Removing through the iterator would bypass add and leave the totals out of step
				// with the map.
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * Returns cummulative count of all the items.
	 * @return sum of all counts
	 */
	public long getCummulativeCount()
	{
		return this.totalCount;
	}
	
	/**
	 * Get the frequency of an element divided by the total frequency (relative frequency)
	 */
	public double getFraction(final Long element)
	{
		// On an empty distribution this is 0/0, which is NaN.
		return (double)this.getCount(element) / (double)this.totalCount;
	}

	/**
	 * Get the frequency of an element divided by the total frequency (relative frequency)
	 */
	public double getFraction(final long element)
	{
		return this.getFraction(Long.valueOf(element));
	}

	/**
	 * Get the cummulative count of an element. That is, the sum of the counts of all elements
	 * less than or equal to the element. Use 0 if there is no lower elements.
	 */
	public long getCummulativeCount(final Long element)
	{
		long result = this.getCount(element);
		// headMap excludes the element itself, so its own count is added first. On {5:2, 8:3}
		// element 6 gives 2, and element 8 gives 5.
		for(SingleLong counter : this.countMap.headMap(element).values())
		{
			result += counter.n;
		}
		return result;
	}

	/**
	 * Get the cummulative count of all elements greater than or equal
	 * to a certain value.
	 * @param greaterThanOrEqual    element to get number of counts greater than (counts equal to)
	 */
	public long getCummulativeCountGreaterThanOrEqual(final long greaterThanOrEqual)
	{
		// Elements are whole numbers, so counting those ≤ x-1 counts those < x. On {5:2, 8:3} with
		// x = 8 this gives 5 - 2 = 3.
		return getCummulativeCount() - getCummulativeCount(greaterThanOrEqual-1);
	}

	/**
	 * Get the cummulative count of an element. That is, the sum of the counts of all elements
	 * less than or equal to the element. Use 0 if there is no lower elements.
	 */
	public long getCummulativeCount(final long element)
	{
		return this.getCummulativeCount(Long.valueOf(element));
	}

	/**
	 * Get the cummulative fraction of an element. That is, the sum of the fractions of all elements
	 * less than or equal to the element.
	 */
	public double getCummulativeFraction(final Long element)
	{
		return this.getCummulativeCount(element) / (double)this.totalCount;
	}

	/**
	 * Get the cumulative fraction of an element. That is, the sum of the fraction of all elements
	 * less than or equal to the element.
	 */
	public double getCummulativeFraction(final long element)
	{
		return this.getCummulativeFraction(Long.valueOf(element));
	}

	/**
	 * Get the cumulative fraction of all elements greater than or equal to a given element.
	 * @param greaterThanOrEqual    element to get fraction of counts greater than (of counts equal)
	 */
	public double getCummulativeFractionGreaterThanOrEqual(final long greaterThanOrEqual)
	{
		return getCummulativeCountGreaterThanOrEqual(greaterThanOrEqual) / (double)this.totalCount;
	}

	/**
	 * Returns sum of all elements times the counts.
	 */
	public long getSum()
	{
		return this.sum;
	}

	/**
	 * Returns the smallest element
	 * @return    min or null if empty
	 */
	public Long getMin()
	{
		// firstKey and lastKey would throw NoSuchElementException on an empty map.
		if( this.totalCount == 0 ) return null;
		return this.countMap.firstKey();
	}

	/**
	 * Returns the largest element
	 * @return    max or null if empty
	 */
	public Long getMax()
	{
		if( this.totalCount == 0 ) return null;
		return this.countMap.lastKey();
	}

	/**
	 * Returns the mode, i.e. the element with the highest count.
	 * If several elements have the same count, return the element
	 * closest to the average.
	 */
	public Long getMode()
	{
		Long    modeCand = null;
		long     modeCandCount = -1;
		double   modeCandDist = Double.MAX_VALUE;
		final double fdMean  = this.getAverage();

		for (Map.Entry<Long, SingleLong> entry : this.countMap.entrySet())
		{
			final Long  elem      = entry.getKey();
			final long     elemCount = entry.getValue().n;
			final double elemDist  = Math.abs(elem-fdMean);

			// Ties in both count and distance keep the earlier, smaller element, because the
			// comparison is strict. On an empty distribution null is returned.
			if ((elemCount > modeCandCount) || // If count is greater then modeCand
					(elemCount == modeCandCount && elemDist < modeCandDist)) // If count is equal but distance from mean is smaller
			{
				modeCand      = entry.getKey();
				modeCandCount = entry.getValue().n;
				modeCandDist  = elemDist;
			}
		}
		return modeCand;
	}


	/**
	 * Returns average of all elements, taking the counts into account
	 * @return    sum/count
	 */
	public double getAverage()
	{
		// This is NaN when empty. The sum is exact only while it has not wrapped.
		return (double)this.sum/(double)this.totalCount;
	}

	/**
	 * Get the lowest element for which the cumulative fraction
	 * is greater than or equal to the given. Note - no attempt
	 * at interpolating between elements is made here.
	 * @param p fraction between 0.0 and 1.0 inclusive
	 */
	public Long getPercentile(final double p)
	{
		// The last entry's cumulative fraction is exactly 1.0. So p ≤ 0 returns the smallest
		// element, and the fall-through is reached only for p > 1 or when empty, where getMax
		// gives null.
		for(Entry entry : this)
		{
			if (p <= entry.getCummulativeFraction())
			{
				return entry.getElement();
			}
		}
		return this.getMax();
	}

	/**
	 * This method will return the percentile (as an element value), but
	 * displaced downwards in value by a specified number of percentage
	 * points from the cumulative fraction at the given value.
	 * @param percentilePosition The fraction (between 0 and 1 inclusive) to displace downwards by.
	 * @param requiredLowerValue The value whose cumulative fraction the displacement starts from.
	 * @return      the lowest element whose cumulative fraction is at least
	 * the cumulative fraction at the given value minus the given fraction.
	 */
	public Long getEntryAtPercentileBelowValue(final double percentilePosition, final long requiredLowerValue)
	{
		if (percentilePosition < 0 || percentilePosition > 1)
		{
			throw new IllegalArgumentException("Argument p is Illegal. Must be between 0 and 1 (incl). Is " + percentilePosition );
		}

		final double fractionAtOrBelowValue           = getCummulativeFraction(requiredLowerValue);
		// The result is clamped at 0 so the loop always matches the first entry rather than
		// searching below it. On {5:2, 8:3}, value 8 with 0.5 gives 1.0 - 0.5 = 0.5, which returns
		// 8.
		final double fractionAtPercentageBelow        = Math.max(0.0, fractionAtOrBelowValue - percentilePosition);

		for (Entry entry : this)
		{
			if (fractionAtPercentageBelow <= entry.getCummulativeFraction())
			{
				return entry.getElement();
			}
		}
		return this.getMin();
	}

	/**
	 * This method will return the percentile (as an element value), but
	 * displaced upwards in value by a specified number of percentage
	 * points from the cumulative fraction at the given value.
	 * @param percentilePosition The fraction (between 0 and 1 inclusive) to displace upwards by.
	 * @param requiredHigherValue The value whose cumulative fraction the displacement starts from.
	 * @return      the lowest element whose cumulative fraction is at least
	 * the cumulative fraction at the given value plus the given fraction.
	 */
	public Long getEntryAtPercentileAboveValue(final double percentilePosition, final long requiredHigherValue)
	{
		if (percentilePosition < 0 || percentilePosition > 1)
		{
			throw new IllegalArgumentException("Argument p is Illegal. Must be between 0 and 1 (incl). Is " + percentilePosition );
		}

		final double fractionAtOrBelowValue           = getCummulativeFraction(requiredHigherValue);
		// The result is clamped at 1.0, the last entry's cumulative fraction.
		final double fractionAtPercentageAbove        = Math.min(1.0, fractionAtOrBelowValue + percentilePosition);

		for (Entry entry : this)
		{
			if (fractionAtPercentageAbove <= entry.getCummulativeFraction())
			{
				return entry.getElement();
			}
		}
		return this.getMin();
	}

	/**
	 * @return standard deviation of all elements. If the mean is no numbers, NO_VALUES is returned
	 */
	public double getStandardDeviation()
	{
		final double n = this.totalCount;
		final double mean = this.getAverage();
		double meanCenteredSum = 0.0;
		double meanCenteredSumOfSquares = 0.0;
		for (Map.Entry<Long, SingleLong> e : this.countMap.entrySet())
		{
			final double deviation = e.getKey() - mean;
			meanCenteredSum += e.getValue().n * deviation;
			meanCenteredSumOfSquares += e.getValue().n * deviation * deviation;
		}
		// This is the population deviation, dividing by n, not n-1. The meanCenteredSum term
		// corrects for rounding in the mean. Example {5:2, 8:3}: mean 6.8, squared deviations sum
		// to 10.8, and sqrt(10.8/5) ≈ 1.47. For an empty distribution it is NaN.
		return Math.sqrt( (meanCenteredSumOfSquares - meanCenteredSum * meanCenteredSum / n) / n);
	}

	/**
	 * Get a sub-frequency distribution above and below the mean. The extra
	 * +1 makes the upper bound inclusive.
	 * @param standardDeviations    number of standard deviation above and
	 * below to cover (whole numbers!). Use 0 for cutting off mean, and 1
	 * for including one standard deviation above and below.
	 */
	public FrequencyDistribution getCloseToMean(final int standardDeviations)
	{
		final double average = this.getAverage();
		final double stdDev  = this.getStandardDeviation();
		// The casts truncate toward zero. The +1 makes the floor of mean+k·sd an included element.
		// With mean 6.8, sd 1.47 and k=1 the range is [5, 9), which keeps 5 through 8.
		return this.getSubFrequencyDistribution((long)(average - standardDeviations*stdDev), (long)(1 + average + standardDeviations*stdDev));
	}

	/**
	 * Get the sub-frequency distribution consisting of elements fromElement up to and not including toElement.
	 * Equivalent to calling {@code getSubFrequencyDistribution(fromElement, toElement, false)}.
	 * @param fromElement   first included element
	 * @param toElement     first excluded element
	 * @return Returns the sub-set
	 */
	public FrequencyDistribution getSubFrequencyDistribution(final long fromElement, final long toElement)
	{
		return getSubFrequencyDistribution(fromElement, toElement, false);
	}

	/**
	 * Get the sub-frequency distribution consisting of elements fromElement up to and not including toElement.
	 * @param fromElement   first included element
	 * @param toElement     first excluded element
	 * @param inclusive     sum the fraction of the distribution below fromElement into the value at fromElement, and the same for toElement and above
	 * @return Returns the sub-set
	 */
	public FrequencyDistribution getSubFrequencyDistribution(final long fromElement, final long toElement, final boolean inclusive)
	{
		final FrequencyDistribution result = new FrequencyDistribution();
		for (Map.Entry<Long, SingleLong> entry : this.countMap.entrySet())
		{
			final long key = entry.getKey();
			final long value = entry.getValue().n;

			// In inclusive mode counts below fromElement pile onto fromElement, and counts at or
			// above toElement pile onto toElement itself. The total is then preserved. Example:
			// {5:2, 8:3} with (6, 8, true) gives {6:2, 8:3}.
			if (key >= fromElement && key < toElement)
			{
				// Always add the in-values
				result.add(key, value);
			} else if (key < fromElement && inclusive)
			{
				// The value is below the from element. In inclusive mode, we add the count to the first value
				result.add(fromElement, value);
			} else if (key >= toElement && inclusive)
			{
				// The value is above or equal the to element. In inclusive mode, we add the count to the last value
				result.add(toElement, value);
			}
		}
		return result;
	}

	/**
	 * Return a FrequencyDistribution with all elements in this FrequencyDistribution, except the given one.
	 */
	public FrequencyDistribution getExcluding(final long elementToIgnore)
	{
		final FrequencyDistribution result = new FrequencyDistribution(this);
		// An element that is absent has count 0, which add ignores.
		result.add(elementToIgnore, -this.getCount(elementToIgnore));
		return result;
	}


	/**
	 * Computes the median of this FrequencyDistribution.
	 * @return The median of this FrequencyDistribution. NaN if no median exists.
	 */
	public double getMedian()
	{
		if ( totalCount == 0 )
		{
			return Double.NaN;
		}

		// (n+1)/2 is the position of the middle element (the lower middle one for even numbered sets)
		long i = (totalCount + 1) / 2;
		final boolean evenNumber = (totalCount % 2 == 0);

		for ( final Iterator<Entry> iterator = iterator(); iterator.hasNext(); )
		{
			final Entry entry = iterator.next();
			long element = entry.getElement();
			long count = entry.getCount();

			i -= count;

			if ( i > 0 )
			{
				continue;
			}

			// A negative i means the middle position falls inside this element's run. A zero i
			// with an odd total means it is the last copy of this element.
			if ( i < 0 || i == 0 && !evenNumber )
			{
				return element;
			}

			// This is reached only with an even total when the lower middle is the last copy of
			// this element. Elements after it still hold the rest of the count, so the iterator
			// has another entry.
			element += iterator.next().getElement();
			return (double)element / 2;
		}

		// The code should never get here, but in case it does, we return Double.NaN
		return Double.NaN;
	}

	/**
	 * Get an estimate of the Gaussian probability density for this {@code FrequencyDistribution},
	 * using the rounded average as mean, the standard deviation as sigma and the
	 * cummulative count as total count.
	 * @see #getEstimatedGaussianDistribution(long, double, long)
	 */
	public FrequencyDistribution getEstimatedGaussianDistribution()
	{
		return getEstimatedGaussianDistribution(Math.round(getAverage()), getStandardDeviation(), getCummulativeCount());
	}

	/**
	 * Get an estimate of the Gaussian probability density for a distribution with the given properties.
	 * Returns an empty distribution if cumCount is 0 or sigma is NaN.
	 */
	public static FrequencyDistribution getEstimatedGaussianDistribution(long mean, double sigma, long cumCount)
	{
		FrequencyDistribution gaussDist = new FrequencyDistribution();

		if ( cumCount == 0 || Double.isNaN(sigma) )
		{
			return gaussDist;
		}

		if ( sigma == 0 )
		{
			// just take all values at the mean in that case
			gaussDist.add(mean,cumCount);
			return gaussDist;
		}

		final double constant = cumCount / (sigma * Math.sqrt(2 * Math.PI));
		final double expConstant = 1 / (2 * sigma * sigma);

		long d = 0;

		// Walk outwards from the mean until the rounded density drops below 1
		while( true )
		{
			// This yields d as a double. The density is exp(-d²/(2σ²)) · cumCount/(σ√(2π)). With
			// mean 10, σ 1 and cumCount 100: d=0 gives 40, d=1 gives 24, d=2 gives 5, d=3 gives
			// 0.44 and stops. The result is {8:5, 9:24, 10:40, 11:24, 12:5}, total 98.
			double count = mean + d;
			count -= mean;
			count *= count;
			count *= expConstant;
			count = Math.exp(-count);

			count *= constant;

			final long lCount = Math.round(count);

			// The density only falls as d grows, so the first rounded value below 1 ends the walk.
			// The result's total is approximately cumCount and need not equal it.
			if ( lCount < 1 )
			{
				break;
			}

			gaussDist.add(mean - d, lCount);

			// The centre element is added once; every other distance is mirrored on both sides.
			if ( d > 0 )
			{
				gaussDist.add(mean + d, lCount);
			}

			d++;
		}

		return gaussDist;
	}



	private static final class EntryImpl implements Entry
	{
		private final long  count;
		private final Long  element;
		private final long  cummulativeCount;
		private final long  totalCount;

		EntryImpl(final Long element, final long count, final long cummulativeCount, final long totalCount)
		{
			this.element            = element;
			this.count              = count;
			this.cummulativeCount   = cummulativeCount;
			this.totalCount         = totalCount;
		}

		@Override
		public long getCount()
		{
			return this.count;
		}
		
		@Override
		public long getCummulativeCount()
		{
			return cummulativeCount;
		}
		
		@Override
		public double getCummulativeFraction()
		{
			return this.cummulativeCount/(double)this.totalCount;
		}

		@Override
		public double getFraction()
		{
			return this.count/(double)this.totalCount;
		}

		@Override
		public Long getElement()
		{
			return this.element;
		}

		@Override
		public String toString()
		{
			return "[EntryImpl element="           + this.element +
			" count="             + this.count +
			" totalCount="        + this.totalCount +
			" cummulativeCount =" + this.cummulativeCount + "]";
		}

	}

	/**
	 * Get sub distribution
	 * @param start inclusive
	 * @param end exclusive
	 */
	public FrequencyDistribution getSubDistribution(long start, long end)
	{
		FrequencyDistribution result = new FrequencyDistribution();
		final SortedMap<Long, SingleLong> sub = countMap.subMap(start, end);
		for(Map.Entry<Long,SingleLong> entry : sub.entrySet())
		{
			result.add(entry.getKey(), entry.getValue().n);
		}
		return result;
	}

	public static final Replacer<FrequencyDistributionValue> REPLACER =
		new AbstractReplacer<FrequencyDistributionValue>(FrequencyDistribution.class, FrequencyDistributionValue.class)
		{
			@Override
			public Replaceable getReplacementFor(FrequencyDistributionValue value)
			{
				return new FrequencyDistribution((long[]) value.counts);
			}
		};

	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		final FrequencyDistributionValue value = new FrequencyDistributionValue();
		// The flat layout is element, count, element, count, in ascending element order. This is
		// the layout the long[] constructor reads back through REPLACER, and that constructor
		// rebuilds the totals.
		final long[] longs = new long[2*countMap.size()];
		int i = 0;
		for(Map.Entry<Long, SingleLong> entry : countMap.entrySet())
		{
			longs[i++] = entry.getKey();
			longs[i++] = entry.getValue().n;
		}
		value.counts = longs;
		return value;
	}

	public void restoreState(Object value) throws ObjectStreamException
	{
		throw new UnsupportedOperationException();
	}
}
