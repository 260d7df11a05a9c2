package com.zalvevio.api.genomics.base.algo.sagecount;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

import java.util.Iterator;

/**
 * Iterator wrapper contributing to the calculation of summary statistics.
 */
public class LengthBasicSequenceIterator implements Iterator<BasicSequence> {

	private Iterator<BasicSequence> iterator;

	/**
	 * Sentinels: until next() has returned a sequence, min stays Integer.MAX_VALUE and max
	 * Integer.MIN_VALUE, so an empty input reports these values.
	 */
	private int minLength = Integer.MAX_VALUE;
	private int maxLength = Integer.MIN_VALUE;
	/**
	 * A long, because summed lengths of many sequences can exceed the int range.
	 */
	private long totalNucleotides = 0;

	/**
	 * Creates an iterator
	 * @param it iterator to wrap
	 */
	public LengthBasicSequenceIterator(Iterator<BasicSequence> it) {
		iterator = it;
	}

	public boolean hasNext() {
		return iterator.hasNext();
	}

	public BasicSequence next() {
		BasicSequence bs = iterator.next();
		int len = bs.getLength();
		if (len < minLength) {
			minLength = len;
		}
		if (len > maxLength) {
			maxLength = len;
		}
		totalNucleotides += len;
		return bs;
	}

	/**
	 * Removing does not undo the statistics already added for the removed sequence.
	 */
	public void remove() {
		iterator.remove();
	}

	/**
	 * Returns the length of the shortest sequence
	 *
	 * @return length of the shortest sequence (only guaranteed to have the correct value if
	 * the iterator has been exhausted)
	 */
	public int getMinLength() {
		return minLength;
	}

	/**
	 * Returns the length of the longest sequence
	 * @return length of the longest sequence (only guaranteed to have the correct value if
	 * the iterator has been exhausted)
	 */
	public int getMaxLength() {
		return maxLength;
	}

	/**
	 * Returns the number of nucleotides in total
	 * @return number of nucleotides (only guaranteed to have the correct value if
	 * the iterator has been exhausted)
	 */
	public long getTotalNucleotides() {
		return totalNucleotides;
	}
}
