/*
 * Computes transition probabilities P(t) = exp(Qt) for a reversible rate matrix Q and gathers
 * expected jump and waiting counts for an expectation-maximisation fit of the branch time. setTime
 * scales Q by the equilibrium frequencies into a symmetric matrix, eigendecomposes it, and caches
 * the eigenvectors v, the eigenvalues d and exp(d*t). getProbMatrix and expMaxAdd read those
 * caches, so setTime must first run with the current matrix, frequencies and time. An EM round
 * runs expMaxClear, then expMaxAdd for each site pattern, then expMaxUpdate, which derives a new
 * time and calls setTime. getUpdatedRateMatrix re-estimates the four-state matrix from pooled
 * counts.
 */
package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.EigenvalueDecomposition;
import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;
import com.zalvevio.api.clc.base.algo.alignment.State;
import com.zalvevio.api.clc.base.algo.tree.ReversibleRatePropagator;
import com.zalvevio.base.algo.alignment.emodel.rate.ProbabilityState;
import com.zalvevio.base.algo.alignment.emodel.rate.RatePropagatorImpl;

/**
 * 
 * Class that maintains the local statistics for the reversible model.
 * It overrides setTime to compute the probability matrix from an
 * eigenvalue decomposition of the symmetrized rate matrix.
 */
public class ReversibleRatePropagatorImpl extends RatePropagatorImpl implements ReversibleRatePropagator {
	
	/**
	 * getUpdatedRateMatrix keeps each diagonal entry equal to minus its row's off-diagonal sum,
	 * and expMaxUpdate weights waiting counts by -Q[i][i].
	 */
	public Matrix rateMatrix;
	/**
	 * One frequency per state; wherever a square-root factor would divide by a zero frequency, the
	 * factor is set to 0 instead.
	 */
	public double[] equiFreq;
	
	//EigenDecomposition
	protected EigenvalueDecomposition evd = null;
	protected int alphaSize;
	protected Matrix mD, mV;
	/**
	 * v holds V as plain arrays, d holds the diagonal of D, and expd holds exp(d[k]*time) for the
	 * current time.
	 */
	protected double[][] v;
	protected double[] d, expd;
	
	//Cache
	protected double[][][][] sqrtFactors;
	
	//Local parameters
	protected double[][] localTransitionCounts;
	/**
	 * Counts for one branch: localTransitionCounts[m][n] for jumps from m to n, and
	 * localWaitCounts[m] for time spent in m. Both stay null until expMaxClear runs.
	 */
	protected double[] localWaitCounts;

	/**
	 * Clones the argument, so later edits to it do not reach this object; equiFreq and sqrtFactors
	 * stay null until their setters run.
	 */
	public ReversibleRatePropagatorImpl(Matrix rate){
		rateMatrix = (Matrix)(rate.clone());
		alphaSize = rate.numRows();
		
	}
	
	/**
	 * evd is not copied, so the copy's first setTime with a positive time redoes the
	 * decomposition; equiFreq and sqrtFactors are shared by reference, and the source's probMatrix
	 * must be non-null.
	 */
	public ReversibleRatePropagatorImpl(ReversibleRatePropagatorImpl reversibleRatePropagator) {
		this.rateMatrix = (Matrix) reversibleRatePropagator.rateMatrix.clone();
		this.probMatrix = (Matrix) reversibleRatePropagator.probMatrix.clone();

		mV = reversibleRatePropagator.mV == null ? null : (Matrix) reversibleRatePropagator.mV.clone();
		mD = reversibleRatePropagator.mD == null ? null : (Matrix) reversibleRatePropagator.mD.clone();
		v = reversibleRatePropagator.v == null ? null : reversibleRatePropagator.v.clone();
		d = reversibleRatePropagator.d == null ? null : reversibleRatePropagator.d.clone();
		expd = reversibleRatePropagator.expd == null ? null : reversibleRatePropagator.expd.clone();
		
		this.time = reversibleRatePropagator.time;
		this.alphaSize = rateMatrix.numRows();
		this.equiFreq = reversibleRatePropagator.equiFreq;
		this.sqrtFactors = reversibleRatePropagator.sqrtFactors;
	}

	/**
	 * Leaves the cached decomposition as it is, so the next setTime must pass hasRateMatrixChanged
	 * as true, as setProbMatrix does.
	 */
	public void setRateMatrix(Matrix rateMatrix) {
		this.rateMatrix = rateMatrix;
	}
	
	/**
	 * Returns true only when a new probability matrix was computed.
	 */
	public boolean setTime(double time, boolean hasRateMatrixChanged){
		if(time == this.time && !hasRateMatrixChanged) return false;
		probMatrix = new SimpleMatrix(alphaSize);
		// A non-positive time is stored as 0, which makes expMaxAdd and expMaxUpdate return at
		// once.
		if(time <= 0){
			this.time = 0;
			return false;
		}
		
		if(evd == null || hasRateMatrixChanged){
			// S[i][j] = Q[i][j]*sqrt(pi[i]/pi[j]) is symmetric for a reversible Q; e.g. pi[i]=0.2
			// and pi[j]=0.8 scale Q[i][j] by 0.5.
			Matrix sym = new SimpleMatrix(alphaSize);
			for(int i=0; i<alphaSize; i++)
				for(int j=0; j<alphaSize; j++)
					sym.setEntry(i, j, rateMatrix.getEntry(i, j)*(equiFreq[j] != 0 ? Math.sqrt(equiFreq[i]/equiFreq[j]) : 0));
			evd = new EigenvalueDecomposition(sym);
			mV = evd.getV();
			mD = evd.getD();
			v = new double[mV.numRows()][mV.numColumns()];
			d = new double[mV.numRows()];
			for(int i=0; i<mV.numRows(); i++)
				for(int j=0; j<mV.numColumns(); j++){
					v[i][j] = mV.getEntry(i, j);
					if(i == j) d[i] = mD.getEntry(i, j);
				}
		}
		
		expd = new double[mV.numRows()];
		for(int k=0; k<alphaSize; k++){
			expd[k] = Math.exp(d[k]*time);
		}
		// P[i][j] = sum over k of v[i][k]*exp(d[k]*t)*v[j][k], times sqrt(pi[j]/pi[i]) to undo the
		// scaling; a row whose state has pi[i]=0 comes out all zero.
		for(int i=0; i<alphaSize; i++)
			for(int j=0; j<alphaSize; j++){
				double value = 0;
				for(int k=0; k<alphaSize; k++){
					value += v[i][k]*expd[k]*v[j][k];
				}
				probMatrix.setEntry(i, j, value*(equiFreq[i] != 0 ? Math.sqrt(equiFreq[j]/equiFreq[i]) : 0));
			}
		this.time = time;

		return true;
	}
	
	//Assumes the eigenvalue decomposition is up to date.
	public double[][] getProbMatrix(double time){
		// Builds P(time) from the cached decomposition without changing any state; at the stored
		// time it reuses expd, and at any other time it exponentiates d again.
		double[][] matrix = new double[alphaSize][alphaSize];
		if(time == 0)
			for(int i=0; i<alphaSize; i++) for(int j=0; j<alphaSize; j++) 
				if(i == j) matrix[i][j] = 1; else matrix[i][j] = 0;
		else{
			if(alphaSize > 0 && v == null) throw new IllegalArgumentException();
			for(int i=0; i<alphaSize; i++) {
				for(int j=0; j<alphaSize; j++){
					double value = 0; 
					for(int k=0; k<alphaSize; k++){
						value += v[i][k] * (time != this.time ? Math.exp(d[k]*time) : expd[k] ) * v[j][k];
					}
					matrix[i][j] = value*(equiFreq[i] != 0 ? Math.sqrt(equiFreq[j]/equiFreq[i]) : 0);
				}
			}
		}
		return matrix;

	}
	
	//Contract: Resets local parameters.
	public void expMaxClear(){
		// Must run before expMaxAdd, which writes into these arrays.
		localTransitionCounts = new double[rateMatrix.numRows()][rateMatrix.numColumns()];
		localWaitCounts = new double[rateMatrix.numColumns()];
	}
		
	/**
	 * Counts up transitions over the branch with child state buttomDownState
	 * and father state topUpState, with likelihood likelihood, over the site-pattern.
	 * 
	 * @param buttomDownState Child state.
	 * @param topUpState Father state.
	 * @param likelihood Likelihood of site-pattern which branch belongs to.
	 * @param numberOfPatterns Number of site-patterns with identical pattern as this pattern.
	 */
	public void expMaxAdd(State buttomDownState, State topUpState, double likelihood, double numberOfPatterns) {
		// A zero-length branch adds no counts, which also keeps the division by time below from
		// running.
		if(time == 0) return;
		double[] buttomdown = ((ProbabilityState)buttomDownState).getDist();
		double[] topup = ((ProbabilityState)topUpState).getDist();
		
		for(int m=0; m<localTransitionCounts.length; m++){
			for(int n=0; n<localTransitionCounts[m].length; n++){
				if(equiFreq[n] == 0) continue;
				double rate = rateMatrix.getEntry(m, n);

				for(int a=0; a<alphaSize; a++){
					if(equiFreq[a] == 0) continue;
					for(int b=0; b<alphaSize; b++){
						// Joint weight of child state a and parent state b, including pi[a];
						// combinations with zero weight add nothing.
						double c = topup[b]*buttomdown[a]*equiFreq[a]; //Multiply with pi
						if(c == 0) continue;
						
						double sqrt = sqrtFactors[m][b][a][n];
						for(int k=0; k<alphaSize; k++){
							double sumij = 0;
							double sumji = 0;
							for(int l=0; l<alphaSize; l++){
								double exp = 0;
								double dif = d[k] - d[l];
								// Divided difference (exp(d_k t) - exp(d_l t))/(d_k - d_l); when
								// the eigenvalues are within 1e-5 it uses the limit t*exp(d_k t),
								// e.g. d_k = d_l = -1 and t = 2 give 2e^-2.
								if(dif >= 0 && dif < 0.00001 || dif < 0 && -dif < 0.00001){//close to 0 (Or equal),
									exp = time*expd[k];
								} else 
									exp = (expd[k] - expd[l]) / (d[k] - d[l]);
								
								if(m != n)
									sumij += v[n][l]*v[b][l]*exp*rate;
								else
									sumji += v[n][l]*v[b][l]*exp;
							}
							
							//Intermediate steps:
							double newStuff = sqrt * c / likelihood;
							if(m != n)
								localTransitionCounts[m][n] += numberOfPatterns * sumij * v[a][k] * v[m][k] * newStuff;
							else
								localWaitCounts[m] += numberOfPatterns * sumji * v[a][k] * v[m][k] * newStuff / time;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Result: New time. 
	 */
	public void expMaxUpdate(){
		// Does nothing at time 0 or before expMaxClear has ever run.
		if(time == 0 || localTransitionCounts == null)
			return;
		//Compute new time-parameter:
		double timeCount = 0;
		for(int i=0; i<localTransitionCounts.length; i++)
			for(int j=0; j<localTransitionCounts[i].length; j++)
				if(i != j)
					timeCount += localTransitionCounts[i][j];

		// New time = (sum of off-diagonal counts) / (sum of -Q[i][i]*wait[i]); e.g. counts
		// totalling 3 and weighted waits totalling 6 give 0.5.
		double timeWait = 0;
		for(int i=0; i<rateMatrix.numRows(); i++)
			timeWait -= rateMatrix.getEntry(i, i)*localWaitCounts[i];
		// Passing false reuses the decomposition, since only the time changed.
		setTime(timeCount / timeWait,false);
	}
	
	/**
	 * Updates rate matrix in the reversible model
	 */
	public Matrix getUpdatedRateMatrix(double[][] totalTransitionCounts, double[] totalStateVisitCount){
		// Assumes four states: only the pairs (0,2), (1,3), (2,0) and (3,1) are re-estimated, and
		// the visits to state i are weighted by pi[(i+2)%4].
		double totalTransitions = 0, totalStateTime = 0;
		for(int i=0; i<totalTransitionCounts.length; i++){
			totalStateTime += totalStateVisitCount[i] * equiFreq[(i+2)%4];
			for(int j=0; j<totalTransitionCounts[i].length; j++){
				if((j-i == 2 && (j == 2 || j == 3) || i-j == 2 && (j == 0 || j == 1)))//If transition is an ALPHA
					totalTransitions += totalTransitionCounts[i][j];
			}
		}
		// kappa is the paired jump count per unit of weighted time, and 0 when no time was
		// recorded; e.g. 3 jumps over weighted time 6 give 0.5.
		double kappa = totalStateTime != 0 ? totalTransitions / totalStateTime : 0;
		for(int i=0; i<totalTransitionCounts.length; i++){
			for(int j=0; j<totalTransitionCounts[i].length; j++){
				if(j-i == 2 && (j == 2 || j == 3) || i-j == 2 && (j == 0 || j == 1)){//If transition is an ALPHA
					// e.g. kappa 0.5 and pi[2] = 0.3 give Q[0][2] = 0.15; all other off-diagonal
					// entries keep their values.
					this.rateMatrix.setEntry(i, j, kappa * equiFreq[j]);
				}
			}
		}
		for(int i=0; i<rateMatrix.numRows(); i++){
			double s = 0;
			for(int j=0; j<rateMatrix.numColumns(); j++)
				if(i != j) s += rateMatrix.getEntry(i, j);
			rateMatrix.setEntry(i, i, -s);
		}
		
		// Returns the same matrix it edited in place; the cached decomposition stays stale until
		// setProbMatrix or setTime(..., true) runs.
		return rateMatrix;

	}
	
	public double getLocalTransitionCount(int i, int j){
		return localTransitionCounts[i][j];
	}
	
	public double getLocalWaitCount(int i){
		return localWaitCounts[i];
	}

	public void setProbMatrix(Matrix rateMatrix) {
		this.rateMatrix = rateMatrix;
		// Forces a new decomposition at the current time; at time 0 setTime returns before
		// decomposing.
		setTime(time,true);
	}

	public void setProbMatrix() {
		setTime(time,true);
	}
	
	public void setSqrtFactors(double[][][][] sqrtFactors){
		this.sqrtFactors = sqrtFactors;
	}

	public void setEquiFreq(double[] equiFreq) {
		this.equiFreq = equiFreq;
	}

	public double[] getEquiFreq() {
		return equiFreq;
	}

}
