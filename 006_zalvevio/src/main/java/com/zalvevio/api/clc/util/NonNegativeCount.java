package com.zalvevio.api.clc.util;

/**
 * A utility class for maintaining a non-negative number count which is
 * incremented and decremented.
 */
public class NonNegativeCount {
	
	private int count = 0;
	
	/**
	 * Increments the stored count.
	 */
	public void increment(){
		count++;
	}
	
	/**
	 * Decrements the stored count. Throws an IllegalStateException if the count is already zero.
	 */
	public void decrement(){
		// Checking before decrementing keeps the count at zero or above; when the exception is
		// thrown the count is left unchanged.
		if(count == 0)
			throw new IllegalStateException("Count cannot go below zero - unbalanced increment-decrement?");
		count--;
	}

	/**
	 * Returns true if the count is zero.
	 */
	public boolean isZero() {
		return 0 == count;
	}
	
	/**
	 * Returns true if the count is one.
	 */
	public boolean isOne() {
		return 1 == count;
	}
	
	/**
	 * Returns true if the count is greater than zero.
	 */
	public boolean isNotZero() {
		return count > 0; 
	}

}
