/*
 * Wraps a double array so it can serve as a hash key: equality compares the array contents, while
 * the hash comes from a list of boxed values built at construction.
 */
package com.zalvevio.api.clc.algorithms.newhmm.hmm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KeyValue {
	
	private List<Double> listArray;
	private double[] array;
	
	public KeyValue(double[] valueObject ) {
		this.array = valueObject;
		this.listArray = new ArrayList<Double>();
		// A null array leaves the list empty, so the hash is that of an empty list, and the key
		// equals only another KeyValue over null.
		if ( valueObject == null ) {
			return;
		}
		for (double element : valueObject) {
			this.listArray.add(Double.valueOf(element));
		}
	}

	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof KeyValue)) {
			return false;
		}
		double[] objValue = ( (KeyValue) obj ).array;
		return Arrays.equals(this.array, objValue);
	}

	@Override
	public int hashCode() {
		return listArray.hashCode();
	}
}
