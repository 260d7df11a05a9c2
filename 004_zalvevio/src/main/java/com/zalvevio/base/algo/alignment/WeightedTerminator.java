package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.algo.alignment.Propagator;
import com.zalvevio.api.base.algo.alignment.State;
import com.zalvevio.api.base.algo.alignment.Terminator;
import com.zalvevio.api.base.algo.alignment.emodel.rate.Joiner;
import com.zalvevio.api.base.persistence.PersistenceException;

/**
 * Terminates by weighting each state value. States must be VectorState objects with at least
 * weights.length values.
 */
public class WeightedTerminator implements Terminator {

	// Weights
	private double[] weights;

	// Constructor
	public WeightedTerminator(double[] weights) {
		this.weights = weights;
	}
	
	//  Compute the termination value, i.e. the weighted sum of the state values
	@Override
	public double terminate(State s) {
		VectorState state = (VectorState) s;
		double value = 0D;
		double[] v = state.getValues();
		for (int i = 0; i < weights.length; i++) 
			value += weights[i]*v[i];
		return value;
	}

	
	// Compute the distribution
	@Override
	public double[] distribution(State s) {
		// Weight the vector (like the terminate)
		double[] d = weightState(s);

        // normalize :
		double sum = 0D;
		for (int i = 0; i < weights.length; i++) 
			sum += d[i];
		
		// Check if anything to do 
        if (sum != 0D ) {
		    for (int i = 0; i < weights.length; i++) 
			    d[i] /= sum;
        }

        return d;
	}
	
	// Makes the weighting
	private double[] weightState(State s) {
		double[] v = ((VectorState) s).getValues();
		double[] d = new double[weights.length];
		// Update the distribution
		for (int i = 0; i < weights.length; i++) {
			d[i] += weights[i]* v[i];
					
		}
	return d;
    }
	
	
	// Go through all possible start states
	@Override
	public double[][] simultaneusDistribution(State s1, State s2, Propagator p, Joiner j) throws PersistenceException {
		// Row i is the weighted end state when starting only in state i. All rows share one
		// normalizer, so the whole matrix sums to 1 unless the total is 0.
		double[][] result = new double[weights.length][];
		
		// normalization constant
		double sum = 0D;

		// run through all start states
		for (int i = 0; i < weights.length; i++ ){
			// The state we are using.
			double[] data = new double[weights.length];
			data[i] = 1D; // the only one
			
			
			State preDist = new VectorState(data);
			

			// Do the propagations and joins
			State preDistProp = p.propagate(j.join(preDist, s1));
			State s = j.join(preDistProp, s2);
			
			// store the weighted distribution
			result[i] = weightState(s);
			
			// Update the normalization constant
			for (int l = 0; l < weights.length; l++) 
				sum+=result[i][l];
		}
		
		// normalize the vector
		if (sum != 0D) {
			for (int k = 0; k < weights.length; k++) {
				for (int kk = 0; kk < weights.length; kk++) {
					result[k][kk] = result[k][kk] / sum;
				}
			}
		}
		
		return result;
		
	}

	// get the weights
	public double[] getWeights() {
		// Returns the stored array itself, so changes made through it alter this terminator.
		return weights;
	}

	// set the weights
	public void setWeights(double[] weights) {
		this.weights = weights;
	}
		
}
