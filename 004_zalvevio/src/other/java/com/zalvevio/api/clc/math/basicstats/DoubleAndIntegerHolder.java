package com.zalvevio.api.clc.math.basicstats;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Class for holding a double and an integer.
 * 
 */
public final class DoubleAndIntegerHolder{
	
//-----------------------------------------------------------------------
// Instance variables
//-----------------------------------------------------------------------
	public double d;
	public int n;
	
//-----------------------------------------------------------------------
// Constructor
//-----------------------------------------------------------------------
	public DoubleAndIntegerHolder(double d, int n){
		// The fields are public and mutable. The holder does no checking.
		this.d = d;
		this.n = n;
	}
	
//-----------------------------------------------------------------------
// Methods
//-----------------------------------------------------------------------
	
	/**
	 * @return a comparator that compares holders by their double value only.
	 */
	public static Comparator<DoubleAndIntegerHolder> getDoubleComparator(){
		// A new comparator is created on every call.
		return new DoubleAndIntegerHolderComparatorByDouble();
	}
	
//-----------------------------------------------------------------------
// Helper classes
//-----------------------------------------------------------------------
	
	// comparator for doubles
	private static class DoubleAndIntegerHolderComparatorByDouble implements Comparator<DoubleAndIntegerHolder>, Serializable{
		/**
		 * This keeps the serialized form of the comparator stable, so collections that store it
		 * can be serialized.
		 */
		private static final long serialVersionUID = -3142260288202318871L;
		public int compare(DoubleAndIntegerHolder o1, DoubleAndIntegerHolder o2){
			// Only d is compared. Holders with equal d but different n compare as equal, so
			// sorting alone does not order by n. Double.compare puts NaN after every number and
			// -0.0 before 0.0.
			return Double.compare(o1.d, o2.d);
		} //end compare
	} //end DoubleAndIntegerHolderComparatorByDouble

} // end class DoubleAndIntegerHolder
