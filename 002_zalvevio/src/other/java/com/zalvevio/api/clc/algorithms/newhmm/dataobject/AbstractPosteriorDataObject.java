package com.zalvevio.api.clc.algorithms.newhmm.dataobject;

/**
 * Abstract class implementing various utility methods for storing posterior information and so on.
 */
public abstract class AbstractPosteriorDataObject implements PosteriorDataObject, LastResidueDataObject {

  private double [][] posterior = null;

  public void clearPosterior() {
    // Rows are indexed by position and columns by symbol. This must run before addPosterior, which
    // otherwise drops every update.
    posterior = new double[getLength()][getSymbolCount()];
  }

  public void addPosterior(int i, double[] posteriorVector) {
    if (posterior != null) {
      for (int a=0; a<posteriorVector.length; a++) {
        posterior[i][a] += posteriorVector[a];
      }
    }
  }

  public double[] getMapArray(int i) {
    return null; 
  }
 
  public double[] getPosterior(int i) {
    return posterior[i]; 
  }

  /**
   * Position i is described by the distribution at i-1. Position 0 has no predecessor, so it gets
   * a flat distribution.
   */
  public double[] getLastResidueDistribution(int i) {
    if (i == 0) {
      return getFlatDistribution();
    }
    return getDistribution(i-1);
  }

  /**
   * Get the posterior normalized to sum to one.
   * @param i the position
   * @return a suitable posterior for the position
   */
  protected double [] getDistribution(int i) {
    if (posterior == null) {
      return getFlatDistribution();
    }

    double[] post = getPosterior(i);
    if (post == null) {
      return getFlatDistribution();
    }

    //Normalize...
    double sum = 0.0;
    for(int b = 0; b < post.length; b++) {
      sum = sum + post[b];
    }

    // A row already summing to one within 1e-5 is returned unchanged. Any other row is divided by
    // its sum in place, so the stored row changes, e.g. {2, 6} becomes {0.25, 0.75}.
    if (Math.abs(sum - 1) < 1.0E-5){
        return post;
    }
    else if (Math.abs(sum - 1) >= 1.0E-5){
        for(int b = 0; b < post.length; b++) {
          post[b] = post[b]/sum;
        }
        return post;

    }
    
    return getFlatDistribution();
   
  }

    /**
     * Return a flat probability distribution
     * @return  a flat probability distribution
     */
    protected double[] getFlatDistribution() {
        double[] flat = new double[getSymbolCount()];
        for(int i = 0; i < flat.length; i++) {
            // With four symbols every entry is 0.25.
            flat[i] = (double)1/(double)getSymbolCount();
        }
        return flat;
    }

}
