package com.zalvevio.api.base.util;

import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SpecialSymbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SynonymousSymbol;

import java.util.Arrays;

public class DistributionCalculator {
  private Alphabet alphabet;
  private double[] sumCounts;
  
  public DistributionCalculator(Alphabet alphabet) {
    this.alphabet = alphabet;
    this.sumCounts = new double[alphabet.sizeFull()];
  }
  
  public double[] getCounts() {
    return sumCounts;
  }
  
  public                void clearCounts(int i) {
    sumCounts[i] = 0d;
  }
  
  public                void clearCounts() {
    int i = 0;
    while (i<sumCounts.length) {
      clearCounts(i);
      i++;
    }
  }
  
  public                void clearAmbiguousCounts() {
    // Ambiguous symbols occupy the indices from alphabet.size() up to sizeFull()-1.
    int i = alphabet.size();
    while (i<sumCounts.length) {
      clearCounts(i);
      i++;
    }
  }
  
  public                int getNumAmbiguous() {
    int sum = 0;
    {
      int i = alphabet.size();
      while (i<sumCounts.length) {
        // The compound assignment truncates to int after every addition, so fractional counts are
        // lost.
        sum+=sumCounts[i];
        i++;
      }
    }
    return sum;
  }
  
  public                void addCounts(int i, int val) {
    addCounts(i, (double)val);
  }
  
  public                void addCounts(int i, double val) {
    // Negative indices are ignored.
    if (i>=0) {
      sumCounts[i]+=val;
    } 
  }
  
  /**
   * v must have at least sizeFull() entries.
   */
  public                void addCounts(double v[]) {
    int i = 0;
    while (i<sumCounts.length) {
      addCounts(i, v[i]);
      i++;
    }
  }
  
  public                void addCounts(int v[]) {
    int i = 0;
    while (i<sumCounts.length) {
      addCounts(i, v[i]);
      i++;
    }
  }
  
  public                void addUniformResidueCount(double val) {
    for (int i=0;i<alphabet.size();i++) {
      addCounts(i, val);
    }
  }
  
  public                double getTotalCounts() {
    double s = 0;
    {
      int i = 0;
      while (i<sumCounts.length) {
        s+=sumCounts[i];
        i++;
      }
    }
    return s;
  }
  
  public                void addSymbols(Sequence sequence) {
    MovableByteIterator symbolIterator = sequence.getSymbolIterator();
    while (symbolIterator.hasNext()) {
      int c = symbolIterator.next();
      addCounts(c, 1d);
    }
  }    
  
  /**
   Returns the posterior distribution of the i'th symbol given the counts and
   the assumption of a flat prior
   */
  public                double[] getDistributionFlatPrior() {
    double[] prior = new double[alphabet.size()];
    // For example, with 4 residues each prior entry is 0.25.
    Arrays.fill(prior, 1d/(double)alphabet.size());
    return getDistributionGivenPrior(prior);
  }
  
  /**
   Returns the posterior distribution of the i'th symbol given the counts and
   the alphabet.
   The purpose is to smooth an sparse distribution derived from few counts using
   a prior distribution.
   */
  public                double[] getDistributionGivenPrior(double[] prior) {
    boolean anyNonZeroCounts = false;
    double[] ret = new double[alphabet.size()];
    // The byte index only works while sizeFull() is at most 127. Entries from alphabet.size()
    // upward are ambiguous symbols, and each one's count is split over the residues.
    for (byte i=0;i<sumCounts.length;i++) {
      if (sumCounts[i]!=0) {
        anyNonZeroCounts = true;
        double[] distr = AlphabetTools.getDistribution(alphabet, i);
        double[] mix = new double[ret.length];
        // calculate mixture
        double sum = 0;
        for (int k=0;k<ret.length;k++) {
          mix[k]+=distr[k]*prior[k];
          sum+=mix[k];
        }
        for (int k=0;k<ret.length;k++) {
          ret[k]+=sumCounts[i]*mix[k]/sum;
        }
      } 
    } 
    
    // no symbols - return prior
    if (!anyNonZeroCounts) {
      // This returns the caller's own prior array, not a copy.
      return prior;
    }
    
    // normalize
    double sum = 0;
    for (int i=0;i<ret.length;i++) {
      sum+=ret[i];
    }
    for (int i=0;i<ret.length;i++) {
      ret[i]/=sum;
    }
    return ret;
  }
  
  /**
   Returns the posterior distribution of the i'th symbol given the counts.
   There is no prior distribution but
   numerical convergence of distribution is assumed after 10^5 steps
   It is the best guess in the sense that it is the distribution that
   maximizes the likelihood of the data - the counts.
   */
  public                double[] getDistributionMaximumLikelihood() {
    double[] current = getDistributionFlatPrior();
    double limit = 1e-10;
    int i = 0;
    // Each pass feeds the previous posterior back in as the prior. It stops when no entry moves by
    // 1e-10 or more, or after 100000 passes.
    while(true) {
      double[] last = current;
      current = getDistributionGivenPrior(last);
      // test for convergence
      double max = 0;
      for (int j=0;j<alphabet.size();j++) {
        double diff = current[j]-last[j];
        diff = Math.abs(diff);
        if (diff>max) {
          max = diff;
        } 
      } 
      i++;
      // end of test for convergence
      if (max<limit || i==100000) {
        return current;
      }
    }
  }
  
  public                double[] getExpectedCountsFlatPrior() {
    // The total includes ambiguous counts, so they are spread over the residues too.
    double totalCounts = getTotalCounts();
    // The clone keeps the in-place scaling from writing into an array that may be the prior
    // itself.
    double[] counts = (double[])getDistributionFlatPrior().clone();
    for (int i=0;i<counts.length;i++) {
      counts[i]*=totalCounts;
    }
    return counts;
  }
  
  public                double[] getExpectedCountsGivenPrior(double[] prior) {
    double totalCounts = getTotalCounts();
    double[] counts = (double[])getDistributionGivenPrior(prior).clone();
    for (int i=0;i<counts.length;i++) {
      counts[i]*=totalCounts;
    }
    return counts;
  }
  
  public                double[] getExpectedCountsMaximumLikelihood() {
    double totalCounts = getTotalCounts();
    double[] counts = (double[])getDistributionMaximumLikelihood().clone();
    for (int i=0;i<counts.length;i++) {
      counts[i]*=totalCounts;
    }
    return counts;
  }
  
  
  public                void synonimize() {
    // replace all synonymous symbols with their non-synonymous counterparts
    for (byte i=0;i<sumCounts.length;i++) {
      Symbol s = alphabet.getSymbol(i);
      // This follows the synonym chain to its end, so the count lands on a symbol that is not a
      // SynonymousSymbol. That target is never moved again.
      while (s instanceof SynonymousSymbol) {
        s = ((SynonymousSymbol)s).getSynonym();
      }
      int nsIndex = alphabet.getSymbolIndex(s.getCharName());
      if (nsIndex!=i) {
        sumCounts[nsIndex]+=sumCounts[i];
        sumCounts[i] = 0;
      } 
    } 
  }
  
  public                void synonimizeNoSpecial() {
    // replace all synonymous symbols with their non-synonymous counterparts, stopping at special symbols
    for (byte i=0;i<sumCounts.length;i++) {
      Symbol s = alphabet.getSymbol(i);
      // A SpecialSymbol ends the chain, so it keeps its own count.
      while (s instanceof SynonymousSymbol && !(s instanceof SpecialSymbol)) {
        s = ((SynonymousSymbol)s).getSynonym();
      }
      int nsIndex = alphabet.getSymbolIndex(s.getCharName());
      if (nsIndex!=i) {
        sumCounts[nsIndex]+=sumCounts[i];
        sumCounts[i] = 0;
      } 
    } 
  }    
}
