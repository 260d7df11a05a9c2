package com.zalvevio.genomics.base.algo;

import java.util.Collection;
import java.util.Iterator;

/**
 * {@code TallyCounts} holds three tally counts: a total, a first 
 * and a second count. 
 */
public class TallyCounts {

	/**
	 * Constructs an empty {@code TallyCounts} that 
	 * has all counts set to zero.  
	 */
	public TallyCounts()
	{

	}
	
	/**
	 * Constructs a {@code TallyCounts} object that gets the sum 
	 * of the values calculated from the collection of passed 
	 * structures.
	 * @param scoreHash collection to hold the counts tallied as 
	 * {@code TallyCounts} objects  
	 */
	public TallyCounts(Collection<TallyCounts> scoreHash)
	{
		// An empty collection leaves all counts at zero. A null element throws
		// NullPointerException when its fields are read in add().
		Iterator<TallyCounts> it = scoreHash.iterator();
		while (it.hasNext()) {
			TallyCounts ts = it.next();
			add(ts);		
		}
	}
	
	/**
	 * Clears the total, first and second attribute values. 
	 */
	public void clear()
	{
		this.total = 0;
		this.first = 0;
		this.second = 0;
	}

	/**
	 * Adds values of the fields {@code total}, {@code first} 
	 * and {@code second} from the passed object to the 
	 * fields of the current instance.
	 * @param ts one object that holds a tally that will 
	 * be added to the current object's values
	 */
	public void add(TallyCounts ts)
	{
		// No rule ties the three counts together. The setters and decrements accept any value, so
		// first may exceed total, and counts may go negative.
		total += ts.total;
		first += ts.first;
		second += ts.second;
	}
	
	/**
	 * Returns the value of the {@code total} field.
	 * @return Returns the current total count
	 */
	public long getTotal()
	{
		return total;
	}

	/**
	 * Returns the value of the {@code first} field.
	 * @return Returns the value of the first attribute 
	 */
	public long getFirst()
	{
		return first;
	}

	/**
	 * Returns the value of the {@code second} field.
	 * @return Returns the value of the second attribute 
	 */
	public long getSecond()
	{
		return second;
	}


	/**
	 * Sets the value of the attribute {@code total}.
	 * @param total new tally count
	 */
	public void setTotal(long total)
	{
		this.total = total;
	}

	/**
	 * Sets the value of the attribute {@code first}.
	 * @param first new tally count
	 */
	public void setFirst(long first)
	{
		this.first = first;
	}

	/**
	 * Sets the value of the attribute {@code second}.
	 * @param second new tally count
	 */
	public void setSecond(long second)
	{
		this.second = second;
	}

	
	/**
	 * Increments the current value of the attribute
	 * {@code total}. 
	 */
	public void incrementTotal()
	{
		++this.total;
	}

	/**
	 * Increments the current value of the attribute
	 * {@code first}. 
	 */
	public void incrementFirst()
	{
		++this.first;
	}

	/**
	 * Increments the current value of the attribute
	 * {@code second}. 
	 */
	public void incrementSecond()
	{
		++this.second;
	}

	
	/**
	 * Decrements the current value of the attribute
	 * {@code total}. 
	 */
	public void decrementTotal()
	{
		--this.total;
	}

	/**
	 * Decrements the current value of the attribute
	 * {@code first}. 
	 */
	public void decrementFirst()
	{
		--this.first;
	}

	/**
	 * Decrements the current value of the attribute
	 * {@code second}. 
	 */
	public void decrementSecond()
	{
		--this.second;
	}

	
	/**
	 * Adds a given value to the attribute {@code total}.
	 * @param counts added tally counts
	 */
	public void addToTotal(long counts)
	{
		this.total += counts;
	}

	/**
	 * Adds a given value to the attribute {@code first}.
	 * @param counts added tally counts
	 */
	public void addToFirst(long counts)
	{
		this.first  += counts;
	}

	/**
	 * Adds a given value to the attribute {@code second}.
	 * @param counts added tally counts
	 */
	public void addToSecond(long counts)
	{
		this.second += counts;
	}

	
	/**
	 * Returns the difference between the attribute field 
	 * values of {@code total} and {@code first}.  
	 * @return the difference between {@code total} 
	 * and {@code first}
	 */
	public long getTotalMinusFirst()
	{
		// Negative whenever first exceeds total.
		return total - first;

	}

	/**
	 * Returns the difference between the attribute field 
	 * values of {@code first} and {@code second}.  
	 * @return the difference between {@code first} 
	 * and {@code second}
	 */
	public long getFirstMinusSecond()
	{
		return first - second;
	}

	/**
	 * Calculates the fraction of the attribute {@code first}
	 * with respect to the tally saved in the attribute 
	 * field {@code total}. 
	 * @return the ratio between attributes 
	 * {@code first} and {@code total}
	 */
	public float getFirstRatio()
	{
		// The long values convert to float, which holds integers exactly only up to 2^24. With
		// total 4 and first 3 this gives 0.75. A zero total yields NaN for a zero numerator and
		// infinity otherwise; it does not throw.
		return ((float) first )/ total;
	}

	/**
	 * Calculates the fraction of the attribute {@code second}
	 * with respect to the tally saved in the attribute 
	 * field {@code total}. 
	 * @return the ratio between attributes 
	 * {@code second} and {@code total}
	 */
	public float getSecondRatio()
	{
		return ((float) second )/ total;
	}

	/**
	 * Calculates the fraction of the difference between the 
	 * attribute fields {@code total} and {@code first} with respect 
	 * to the tally saved in the attribute field {@code total}.  
	 * @return the ratio between attributes 
	 * {@code (total - first)} and {@code (total)}
	 */
	public float getTotalMinusFirstRatio()
	{
		// Shares the zero-total behaviour of getFirstRatio().
		return ((float) getTotalMinusFirst() )/ total;
	}

	/**
	 * Calculates the fraction of the difference between the 
	 * attribute fields {@code first} and {@code second} with 
	 * respect to the tally saved in the attribute field {@code total}.  
	 * @return the ratio between attributes 
	 * {@code (first - second)} and {@code (total)}
	 */
	public float getFirstMinusSecondRatio()
	{
		return ((float) getFirstMinusSecond() )/ total;
	}

	private long total;
	private long first;
	private long second;

}
