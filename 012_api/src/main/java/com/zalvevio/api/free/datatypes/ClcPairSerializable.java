package com.zalvevio.api.free.datatypes;

import java.io.Serializable;

/**
 * Helper class for storing pairs of integers or objects.
 */
public class ClcPairSerializable implements Serializable {

	private static final long serialVersionUID = -2873994442460396450L;

	// DATA MEMBERS

	public Object first = null;
	public Object second = null;
	public int firstInt;
	public int secondInt;
	public double firstDouble;
	public double secondDouble;

	// CONSTRUCTORS

	/**
	 * Constructs a pair of objects. Note that there is special consideration of combinations of two Integers and two Doubles, for which the int and double values are set as well.
	 */
	public ClcPairSerializable(Object first, Object second) {
		// Serializing the pair requires both objects to be serializable. The numeric constructors
		// always store Integer or Double, which are.
		this.first = first;
		this.second = second;
		// Both arguments must be non-null, or getClass throws NullPointerException. Matching is on
		// the exact class name, so only Integer and Double themselves qualify.
		if (first.getClass().getName().equals(Integer.class.getName()) && second.getClass().getName().equals(Integer.class.getName())) {
			this.firstInt = (int) first;
			this.secondInt = (int) second;
			firstDouble = firstInt;
			secondDouble = secondInt;
		} else if (first.getClass().getName().equals(Double.class.getName()) && second.getClass().getName().equals(Double.class.getName())) {
			this.firstDouble = (double) first;
			this.secondDouble = (double) second;
			firstInt = (int) firstDouble;
			// Truncates toward zero as in ClcPair, e.g. -1.5 gives -1.
			secondInt = (int) secondDouble;
		}
	}

	/**
	 * Constructs a pair of integers. Both the int and the Integer values are set.
	 */
	public ClcPairSerializable(int first, int second) {
		this.firstInt = first;
		this.secondInt = second;
		firstDouble = firstInt;
		secondDouble = secondInt;

		this.first = (Integer) firstInt;
		this.second = (Integer) secondInt;
	}

	/**
	 * Constructs a pair of doubles. Both the double and the Double values are set.
	 */
	public ClcPairSerializable(double first, double second) {
		this.firstDouble = first;
		this.secondDouble = second;
		firstInt = (int) firstDouble;
		secondInt = (int) secondDouble;

		this.first = new Double(firstDouble);
		this.second = new Double(secondDouble);
	}

}
