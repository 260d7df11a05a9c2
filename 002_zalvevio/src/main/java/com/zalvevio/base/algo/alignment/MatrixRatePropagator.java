/*
 * Moves probability vectors through time by multiplying them with the matrix the exponentiator
 * returns for the current time. setTime must run before propagate, because matrix stays null until
 * it is computed or assigned through the public field.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.algo.alignment.State;
import com.zalvevio.api.base.algo.alignment.emodel.rate.RatePropagator;
import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.MatrixExponentiator;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;

public class MatrixRatePropagator implements RatePropagator {
 public Matrix matrix=null;
 private MatrixExponentiator exponentiator=null;
 /**
  * Starts as NaN, and NaN equals no double, so the first setTime call always computes the matrix.
  */
 protected double time=Double.NaN;
	
 public MatrixRatePropagator(){
	}

 public MatrixRatePropagator(Matrix iMatrix){
	exponentiator=iMatrix.getExponentiator();
 }

 public MatrixRatePropagator(MatrixExponentiator iExponentiator){
	exponentiator=iExponentiator;
 }

 public boolean setTime(double iTime){
	 // For an unchanged time the cached matrix is kept, and false reports that nothing was
	 // recomputed.
	 if(time==iTime) return false;
		this.time=iTime;
		matrix=exponentiator.exponential(time);
		return true;
	}

 public State propagate(State iState){ 
	 if(iState==null) return null;
	 ProbabilityState aState=(ProbabilityState)iState;
	 // Builds a new vector from the product, so the input state's array is not written.
	 double[]aValues=matrix.product(aState.getValues()).toArray(); 
	 return new ProbabilityState(aValues);
 }
 
 /**
  * Writes matrix times the source vector straight into the destination's own array. The matrix
  * must be a SimpleMatrix, and the destination must already have the right length.
  */
 public void propagate(State iSource, State iDest){
	double[]aFrom=((ProbabilityState)iSource).getValues();
	double[]aTo=((ProbabilityState)iDest).getValues();
	((SimpleMatrix)matrix).product(aFrom,aTo);
 }

 public void expMaxClear(){}
 public void expMaxAdd(State iFromState, State iToState, double iFromTime, double iToTime){}
 public void expMaxUpdate(){}
 public Matrix getUpdatedRateMatrix(double[][] iLocalRateMatrix, double[] iLocalDistribution) { return null; }
 public double getLocalTransitionCount(int i, int j) { return 0; }
 public double getLocalWaitCount(int aResidue) { return 0; }

 public void setProbMatrix(Matrix aProbMatrix){}
 public void setProbMatrix(){}
 
 public double getTime() {
	 return time;
 }

}
