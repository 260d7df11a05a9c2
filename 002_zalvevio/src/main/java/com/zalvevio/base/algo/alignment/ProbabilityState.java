/*
 * A probability state that wraps a double array, with value equality, hashing, cloning and
 * in-place copying over that array.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.algo.alignment.State;

import java.util.Arrays;

public class ProbabilityState implements State {
 private double[] values;
 /**
  * Keeps the caller's array rather than a copy, so later writes to either one are seen by both.
  */
 public ProbabilityState(double[]iValues){
	 this.values=iValues;
 }
 
 public double[]getValues(){ return values; }

public int hashCode() {
	return Arrays.hashCode(values);
}

/**
 * Equal only when the lengths match and each entry compares equal with !=. Any NaN entry therefore
 * makes the states unequal, even to themselves.
 */
public boolean equals(Object obj) {
	if(obj==null) return false;
	ProbabilityState aOther=(ProbabilityState)obj;
	if(aOther.values.length!=values.length) return false;
	for(int i=0;i<values.length;i++){
		if(values[i]!=aOther.values[i]) return false;
	}
	return true;
}

public String toString() {
	String aString="";
	for(int i=0;i<values.length;i++){
		aString+=" "+values[i];
	}
	return aString;
}

/**
 * Copies the array as well, so the clone and the original can change independently.
 */
public ProbabilityState clone() {
	try {
		ProbabilityState aClone=(ProbabilityState)super.clone();
		aClone.values=(double[])values.clone();
		return aClone;
	} catch (CloneNotSupportedException e) {
		throw new IllegalStateException(e);
	}
}

/**
 * Copies this state's length in entries, so iOther must hold at least that many.
 */
public void setTo(State iOther) {
	double[]aValues=((ProbabilityState)iOther).getValues();
	for(int i=0;i<values.length;i++) values[i]=aValues[i];
}

}
