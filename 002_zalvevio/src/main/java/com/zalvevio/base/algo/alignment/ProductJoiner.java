/*
 * Combines probability states by multiplying them entry by entry, with a null operand acting as
 * the identity. join makes a new state, while multiplyInto and addTo write into an existing one.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.algo.alignment.State;
import com.zalvevio.api.base.algo.alignment.emodel.rate.Joiner;

public class ProductJoiner implements Joiner {
	public State join(State iState1, State iState2) {
		if(iState1==null && iState2==null) return null;
		if(iState1==null) return iState2;
		if(iState2==null) return iState1;
		ProbabilityState aState1=(ProbabilityState)iState1;
		ProbabilityState aState2=(ProbabilityState)iState2;
		// The first array is cloned so that neither input is changed. Example: [0.5,1] joined with
		// [0.2,0] gives a new [0.1,0].
		double[]aValues1=(double[])aState1.getValues().clone();
		double[]aValues2=aState2.getValues();
		for(int i=0;i<aValues1.length;i++) aValues1[i]*=aValues2[i];
		return new ProbabilityState(aValues1);
	}
	
	/**
	 * The loop length comes from the destination, and each source must be at least that long. With
	 * one null input, the other is copied unchanged.
	 */
	public void multiplyInto(State iState1,State iState2,State iDest){
		ProbabilityState aDest=(ProbabilityState)iDest;
		ProbabilityState aState1=(ProbabilityState)iState1;
		ProbabilityState aState2=(ProbabilityState)iState2;
		double[]aWDest=aDest.getValues();
		if(iState1==null){
			double[]aValues=aState2.getValues();
			for(int i=0;i<aWDest.length;i++) aWDest[i]=aValues[i];
		}else if(iState2==null){
			double[]aValues=aState1.getValues();
			for(int i=0;i<aWDest.length;i++) aWDest[i]=aValues[i];
		}else{
			double[]aValues1=aState1.getValues();
			double[]aValues2=aState2.getValues();
			for(int i=0;i<aWDest.length;i++) aWDest[i]=aValues1[i]*aValues2[i];
		}
	}
	
	/**
	 * Multiplies the base state's values in place by the other state's values; iStateToAdd is left
	 * as it was.
	 */
	public void addTo(State iStateBase, State iStateToAdd) {
		ProbabilityState aBase=(ProbabilityState)iStateBase;
		ProbabilityState aToAdd=(ProbabilityState)iStateToAdd;
		double[]aValues1=aBase.getValues();
		double[]aValues2=aToAdd.getValues();
		for(int i=0;i<aValues1.length;i++) aValues1[i]*=aValues2[i];
	}
}
