/*
 * Wraps a double array as an alignment state. Equality and hashing go element by element over the
 * array, clone gives a copy with its own array, and setTo overwrites this state's array in place.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.algo.alignment.State;

import java.util.Arrays;

public class VectorState implements State {
	
	private double[] values;
	
	/**
	 * Keeps the caller's array itself, so later changes to it, or to the array from getValues,
	 * change this state.
	 */
	public VectorState(double[] values){
		this.values = values;
	}

	public double[] getValues(){
		return values;
	}
	
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		else if (((VectorState) o).values.length != this.values.length){
			return false;
		}else {
			for (int i = 0; i < values.length; i++) {
				if (!(values[i] == ((VectorState) o).values[i])){
					return false;
				}				
			}
		}
		
		return true;		
	}

	@Override
	public String toString() {
		String result = "";
		for (int i = 0; i < values.length; i++) {
			result += " " + values[i];
		}
		return result;
	}

	@Override
	public VectorState clone() {
		VectorState obj = null;
		try {
            obj = (VectorState) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        // Gives the copy its own array, so setTo on either object leaves the other alone.
        obj.values = values.clone();
        return obj;

	}

	@Override
	public void setTo(State otherState) {
		double[] other = ((VectorState) otherState).getValues();
		// Copies as many entries as this state holds, so the other state's array must be at least
		// that long.
		for (int j = 0; j < this.values.length; j++) {
			this.values[j] = other[j];
		}		
	}
	
	

}
