package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.algo.alignment.State;
import com.zalvevio.api.base.algo.tree.ReversibleRatePropagator;
import com.zalvevio.api.base.math.matrix.EigenvalueDecomposition;
import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;
import com.zalvevio.base.algo.alignment.MatrixPropagator;
import com.zalvevio.base.algo.alignment.VectorState;

/**
 * Model of rate of change of vector of variables in a system describable by a
 * time-invariant and time-reversible Markov chain process. The model is
 * parameterized with a transition rate matrix for the system and with a time
 * parameter t, representing the amount of change.
 *
 * This implementation supports EM-optimization of the rate matrix (wrt.
 * a data likelihood).
 */
public class ReversibleRateModel extends MatrixPropagator implements ReversibleRatePropagator {


  /**
   * The rate matrix defining the ReversibleRateModel process. 
   */
  public Matrix rateMatrix;

  /**
   * The eigen-decomposition of the rescaled rate matrix.
   */
  protected EigenvalueDecomposition eigenDecomposition = null;

  /**
   * The number of possible states of the process
   */
  protected int states;

  /**
   * The eigenvalues of the ReversibleRateModel process
   */
  protected Matrix eigenValueMatrix;

  /**
   * The eigenvectors of the ReversibleRateModel process
   */
  protected Matrix eigenVectors;

  /**
   * Eigenvector entries, copied from the eigenvector matrix.
   */
  protected double[][] eigenVectorEntries;

  /**
   * Eigenvalues of this process. This is extracted from the eigenvalue matrix.
   */
  protected  double [] eigenValues;

  /**
   * Exponentials of the eigenValues times the current value of t (rate of
   * change). These values are used in computations of probability matrices for
   * each time they are changed.
   */
  protected double [] expEigenValues;

  /**
   * Equilibrium frequencies of the states.
   */
  public double equiFreq[];

  /**
   * Set the rate matrix for this process
   * @param rateMatrix the rate matrix to use.
   */
  public void setRateMatrix (Matrix rateMatrix)
  {
    // Stores the reference without copying and keeps the cached decomposition. The next setTime
    // call must pass changed=true, or the old eigenvectors stay in use.
    this.rateMatrix = rateMatrix;
  }

  /**
   * Constructor which sets initial rate matrix.
   * @param rateMatrix the rate matrix of this process
   */
  public ReversibleRateModel (Matrix rateMatrix)
  {
    // The matrix is copied, so later in-place updates by getUpdatedRateMatrix do not reach the
    // caller's matrix. Subclasses may overwrite states with the length of equiFreq.
    this.rateMatrix = (Matrix) rateMatrix.clone ();
    states = rateMatrix.numRows ();
  }

  /**
   * Copy constructor.
   * @param orig ReversibleRateModel to copy
   */
  public ReversibleRateModel(ReversibleRateModel orig)
  {
    rateMatrix = (Matrix) (orig.rateMatrix.clone ());
    // probMatrix is cloned without a null check, so orig must already have one. eigenDecomposition
    // is not copied and stays null, so the next setTime with a positive time decomposes again.
    probMatrix = (Matrix) orig.probMatrix.clone ();

    eigenVectors =
            orig.eigenVectors == null ? null : (Matrix) orig.eigenVectors.clone ();
    eigenValueMatrix =
            orig.eigenValueMatrix == null ? null : (Matrix) orig.eigenValueMatrix.clone ();
    // Cloning a double[][] copies only the outer array; the rows stay shared with orig.
    eigenVectorEntries =
            orig.eigenVectorEntries == null ? null : (double[][]) orig.eigenVectorEntries.clone ();
    eigenValues =
            orig.eigenValues == null ? null : (double[]) orig.eigenValues.clone ();
    expEigenValues =
            orig.expEigenValues == null ? null : (double[]) orig.expEigenValues.clone ();
    time = orig.time;
    states = rateMatrix.numRows ();
    // equiFreq and sqrtFactors are shared with orig, not copied.
    equiFreq = orig.equiFreq;
    sqrtFactors = orig.sqrtFactors;
  }

  /**
   * Set the rate of change (time) for this process, and create associated
   * probability matrix. The rescaled rate matrix D is decomposed first if
   * this has not been done yet or if the rate matrix was changed.
   * 
   * @param t the rate of change to apply
   * @param changed true iff the rateMatrix was changed since setTime was 
   * last called
   *
   * @return boolean indicating if probMatrix was actually recomputed
   *
   */
  public boolean setTime(double t, boolean changed) {

    // If neither the time nor the rate matrix changed, the current probMatrix and eigen data are
    // kept.
    if (time==t && !changed) {
      return false; // Not pretty but just check if time has changed...
    }

    // probMatrix is replaced before the t<=0 check, so a non-positive t also drops the previous
    // matrix, clamps time to 0 and skips decomposition.
    probMatrix = new SimpleMatrix(states); 

    // With arbitrary equilibrium frequencies, we work on a modified rate matrix
    // D
    if (t<=0) {

      time = 0.0;
      return false;
      
    }

    if ((eigenDecomposition == null) || changed)
    {

      // D_ij = q_ij * sqrt(pi_i/pi_j). When pi_i*q_ij = pi_j*q_ji, D is symmetric, so its
      // eigenvectors are orthonormal and V transposed can act as the inverse below. With equal
      // frequencies such as 0.25 each, D equals the rate matrix. Columns with frequency 0 are
      // zeroed instead of dividing by zero.
      Matrix D = new SimpleMatrix(states);
      for (int i=0; i<states; i++) {
        for (int j=0; j<states; j++) {

          double rate = rateMatrix.getEntry(i,j);
          
          D.setEntry(i, j, rate * (equiFreq[j]==0 ? 0 : Math.sqrt(equiFreq[i]/equiFreq[j])));      
          
        }
      }

      eigenDecomposition = new EigenvalueDecomposition (D);

      eigenVectors = eigenDecomposition.getV ();
      eigenValueMatrix = eigenDecomposition.getD ();

      // The eigenvalues are read from the diagonal of getD.
      eigenVectorEntries = new double[eigenVectors.numRows()][eigenVectors.numColumns()];
      eigenValues = new double[eigenVectors.numRows()];
      for (int i=0; i<eigenVectors.numRows(); i++) {
        for (int j=0; j<eigenVectors.numColumns(); j++) {
          eigenVectorEntries[i][j] = eigenVectors.getEntry(i, j);
          if (i==j) {
            eigenValues[i] = eigenValueMatrix.getEntry(i, j);
          }
        }
      }
    }

    // Recomputed for every new t, even when the decomposition is reused.
    expEigenValues = new double[eigenVectors.numRows()];
    for (int i=0; i<states; i++) {
      expEigenValues[i] = Math.exp(t * eigenValues[i]);
    }

    /* Now modify probMatrix: */
    for (int i=0; i<states; i++) {
      for (int j=0; j<states; j++) {

        // P_ij = sqrt(pi_j/pi_i) * sum_k V_ik exp(t*lambda_k) V_jk, which undoes the scaling
        // applied to D. Rows of states with frequency 0 come out all zero.
        double acc = 0.0;
        for (int k=0; k<states; k++) {
          acc += eigenVectorEntries[i][k] * expEigenValues[k] * eigenVectorEntries[j][k];
        }

        probMatrix.setEntry(i, j, acc * (equiFreq[i]==0 ? 0.0 : Math.sqrt(equiFreq[j]/equiFreq[i])));

      }
    }

    // time is set only after probMatrix is complete. expMaxAdd and getProbMatrix read it together
    // with expEigenValues.
    time = t;


    return true;
  }

  /**
    * Calculate probability matrix, given time.
    *
    * @param t time
    * @return probmatrix
    *
    */

  public double[][] getProbMatrix(double t) {
    // Returns a new array and leaves the cached state unchanged. A t of exactly 0 gives the
    // identity without needing a decomposition. Any other t needs an earlier setTime with a
    // positive time, otherwise this throws IllegalArgumentException. When t equals the cached
    // time, the stored exponentials are reused.
    double[][] result = new double[states][states];

    if (t==0) {

      for (int i=0; i<states; i++) {
        for (int j=0; j<states; j++) {
          result[i][j] = (i==j ? 1 : 0);
        }
      }
    }
    else {
      if (states > 0 && eigenVectorEntries == null) {
        throw new IllegalArgumentException();
      } else {
        for (int i=0; i<states; i++) {
          for (int j=0; j<states; j++) {

            double acc = 0.0;

            for (int k=0; k<states; k++) {
              acc += eigenVectorEntries[i][k] *
                    (t==time ? expEigenValues[k] : Math.exp(t * eigenValues[k])) * eigenVectorEntries[j][k];
            }

            result[i][j] = acc * (equiFreq[i]==0 ? 0 : Math.sqrt(equiFreq[j]/equiFreq[i]));

          }
        }
      }
    }

    return result;
  }

  /**
   * Clears optimization counts. Must be called before first data point in an
   * optimization run.
   */
  public void expMaxClear() {

    // Must run before expMaxAdd. Both arrays are sized from the rate matrix, not from states.
    optCount = new double[rateMatrix.numRows()][rateMatrix.numColumns()];
    occurrences = new double[rateMatrix.numColumns()];

  }

  /**
   * Adds expected counts for given pre-and post-state vectors in
   * expmax optimization scheme.
   *
   * @param pre vectorstate before interval
   * @param post vectorstate after interval
   * @param dist probability of pre->post transition
   * @param w weight of this contribution (greater than 0)
   */
  public void expMaxAdd(State pre, State post, double dist, double w) {

    // Needs expMaxClear, setSqrtFactors and a setTime with positive time first. With time 0
    // nothing is added. Both states must be VectorState, or the cast throws. dist divides every
    // term, so it must be nonzero.
    if (time == 0) {
      return;
    }

    double[] preVals = ((VectorState) pre).getValues();
    double[] postVals = ((VectorState) post).getValues();

    for (int i=0; i<optCount.length; i++)
    {
      for (int j=0; j<optCount[i].length; j++)
      {       
        if (equiFreq[j]==0) {
          continue;
        }
        double qij = rateMatrix.getEntry(i, j);

        for (int h=0; h<states; h++) {
          if (equiFreq[h]==0) {
            continue;
          }
          for (int l=0; l<states; l++) {
            // Weight of the observed pre- and post-state values
            double acc1 = postVals[l] * preVals[h] * equiFreq[h] / dist;
            double wh = sqrtFactors[i][l][h][j];

            // Sum up the two contributions inside the outer sum
            for (int k=0; k<states; k++) {
              double acc =0 ;
              for (int m=0; m<states; m++) {

                // This is the integral of exp(lambda_k*s)*exp(lambda_m*(t-s)) over s from 0 to t.
                // If the eigenvalues differ by less than 1e-5, the quotient would divide by nearly
                // zero, so its limit t*exp(t*lambda_k) is used instead.
                double pjk = eigenValues[k] - eigenValues[m];
                double expk;
                if (pjk >= 0 && pjk < 1e-5 || pjk < 0 && -pjk < 1e-5 ) {
                  expk = time * expEigenValues[k];
                }
                else {
                  expk = (expEigenValues[k] - expEigenValues[m]) / (eigenValues[k] - eigenValues[m]);
                }

                // Off-diagonal terms carry the rate q_ij and feed optCount. Diagonal terms have no
                // rate, are divided by time, and feed occurrences.
                if (i != j) {
                  acc += eigenVectorEntries[j][m] *
                         eigenVectorEntries[l][m] * 	
                         expk * wh * qij * acc1;
                }
                else {
                  acc += eigenVectorEntries[j][m] *
                         eigenVectorEntries[l][m] * 	
                         expk * wh * acc1;
                }

              }

              if (i != j) {
                optCount[i][j] += w * acc *
                                  eigenVectorEntries[h][k] *
                                  eigenVectorEntries[i][k];
              }
              else {
                occurrences[i] += w * acc *
                                  eigenVectorEntries[h][k] *
                                  eigenVectorEntries[i][k] / time;
              }
            }
          }
        }
      }
    }

  }

  /**
   * Performs EM optimization of the rate matrix, and caches result.
   */
  public void expMaxUpdate() {

    // Does nothing before expMaxClear or when time is 0.
    if (time==0 || optCount == null) {
      return;
    }
    
    // Sum up the off-diagonal transition counts
    double acc = 0f;
    for (int i=0; i<optCount.length; i++) {
      for (int j=0; j<optCount[i].length; j++) {
        if (i != j) {
          acc += optCount[i][j];
        }
      }
    }
    double accOcc = 0f;
    for (int i=0; i<rateMatrix.numRows(); i++) {
        accOcc -= rateMatrix.getEntry(i, i) * occurrences[i];
    }
    // Only the time changes. changed is false, so the decomposition is reused. New time =
    // off-diagonal count sum / sum of -q_ii*occurrences_i; for example, 3 / 6 gives 0.5. A zero
    // denominator gives Infinity or NaN, and setTime does not reject NaN.
    setTime(acc / accOcc, false);
  }

  /**
   * Updates nondiagonal entries of rate matrix, keeping diagonal entries sums
   * at negative of nondiagonal sums in the corresponding columns.
   * @param optCount ij'th entry corresponds to the number of times state i
   *        occurred before or at time of state j
   * @param occurrences i'th entry corresponds to the number of occurrences of
   *        state i
   * @return the updated rate matrix
   */
  public Matrix getUpdatedRateMatrix(double[][] optCount, double[] occurrences) {

    // Compute time consumed
    double elapsedTime = 0f;
    // Reads only four states. State i is paired with (i+2) % 4, so 0 with 2 and 1 with 3, and
    // equiFreq needs at least four entries.
    for (int i=0; i<optCount.length; i++) {
      elapsedTime += occurrences[i] * equiFreq[((i+2) % 4)];
    }

    // Compute number of transitions
    double transitions = 0f;
    for (int i=0; i<optCount.length; i++) {
      for (int j=0; j<optCount[i].length; j++) {
        // Matches exactly the entries (0,2), (1,3), (2,0) and (3,1).
        if ((j-i == 2) && (j == 2 || j == 3) ||
            (i-j == 2) && (j == 0 || j == 1)) {
          transitions += optCount[i][j];
        }
      }
    }

    // Qi is ratio of transitions to time consumed
    double Qi;
    // For example, occurrences of 10 each with frequencies 0.25 give an elapsed time of 10. Two
    // transitions then give Qi = 0.2, and each matched entry becomes 0.05. Zero elapsed time gives
    // a rate of 0.
    if (elapsedTime != 0) {
      Qi = transitions / elapsedTime;
    }
    else {
      Qi = 0;
    }

    // Set mutations
    for (int i=0; i<optCount.length; i++) {
      for (int j=0; j<optCount[i].length; j++) {
        if ((j-i == 2) && (j == 2 || j == 3) ||
            (i-j == 2) && (j == 0 || j == 1)) {
          rateMatrix.setEntry(i, j, Qi * equiFreq[j]);
        }
      }
    }

    // Set negative diagonal entries
    for (int i=0; i<rateMatrix.numRows(); i++) {
      // Each diagonal entry becomes minus the sum of its row, so every row sums to 0.
      double acc = 0.0;
      for (int j=0; j<rateMatrix.numColumns(); j++) {
        if (i!=j) {
          acc += rateMatrix.getEntry(i, j);
        }
      }
      rateMatrix.setEntry(i, i, -acc);
    }
    // The matrix is changed in place and the same object is returned. Call setTime with
    // changed=true so the decomposition picks it up.
    return rateMatrix;
  }

  /**
   * Return times spent locally at state i while transiting from
   * state i to state j
   * @param i from state
   * @param j to state
   * @return Time spent locally at state i while transiting from
   * state i to state j
   */

  public double getLocalTransitionCount(int i, int j) {
    // Both getters need expMaxClear to have run first; before that, the arrays are null.
    return optCount[i][j];
  }

  /**
   * Get the time spent in state at time point separating
   * from the next time point
   * @param i state
   * @return time spent waiting at state i
   */

  public double getLocalWaitCount(int i) {
    return occurrences[i];
  }

  /**
   * Set the rate matrix of this process to the supplied 
   * matrix and decompose to be used for later calculation of the 
   * probability transition matrix.
   * @param probMatrix
   */
  public void setProbMatrix(Matrix probMatrix)
  {
    // The argument replaces the rate matrix without copying and forces a new decomposition at the
    // current time. With time 0, setTime returns before decomposing.
    rateMatrix = probMatrix;
    setTime(time,true);
  }

  /**
   * Compute the diagonalization of the rate matrix. Resulting
   * eigenvectors and -values are stored in this object, and the current 
   * probability matrix is recomputed.
   */ 
  public void setProbMatrix()
  {
    setTime(time,true);
  }

  /**
    * Cached factors necessary to supplement Pe
    */
  protected double[][][][] sqrtFactors;

  /**
    * Optimization counters
    */
  protected double[][] optCount;

  /**
    * Optimization counters
    */
  protected double[] occurrences;

  /**
    * Sets factors
    */

  public void setSqrtFactors(double[][][][] factors) {
    // expMaxAdd indexes this as [i][l][h][j], so every dimension must cover all states. It is
    // stored by reference.
    sqrtFactors = factors;
  }

  /**
    * Sets equilibrium distribution
    */

  public void setEquiFreq(double[] distribution) {
    // Not copied, and it does not clear the decomposition, so pass changed=true to the next
    // setTime.
    equiFreq = distribution;
    
  }

  /**
    * Gets equilibrium distribution
    */

  public double[] getEquiFreq() {
    return equiFreq;
  }
}
