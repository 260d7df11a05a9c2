package com.zalvevio.api.base.util;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SpecialSymbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SynonymousSymbol;

import java.util.Arrays;

/**
 * Accumulates symbol counts over an alphabet and estimates residue
 * distributions from them.
 */
public class DistributionCalculator {
	private Alphabet alphabet;
	private double[] sumCounts;
	
	public DistributionCalculator(Alphabet alphabet)
	{
		this.alphabet = alphabet;
		// Indices below alphabet.size() are residues, and the rest up to sizeFull() are ambiguous
		// symbols.
		sumCounts = new double[alphabet.sizeFull()];
	}
	
	public double[] getCounts()
	{
		// This returns the live array, so changing it changes the counts.
		return sumCounts;
	}
	
	public void clearCounts(int i)
	{
		sumCounts[i] = 0;
	}
	
	public void clearCounts()
	{
		for (int i=0; i<sumCounts.length; i++)
			clearCounts(i);
	}
	
	public void clearAmbiguousCounts()
	{
		for (int i = alphabet.size(); i < sumCounts.length; i++)
			clearCounts(i);
	}
	
	public int getNumAmbiguous() {
		int total = 0;
		for (int i = alphabet.size(); i < sumCounts.length; i++)
			total += sumCounts[i];
		return total;
	}
	
	public void addCounts(int index, int count)
	{
		addCounts(index, (double) count);
	}
	
	//index is an alphabet index
	public void addCounts(int index, double counts)
	{
		// Negative indices are ignored, and that includes negative byte values from addSymbols.
		if (index >= 0)
			sumCounts[index] += counts;
	}
	
	public void addCounts(double[] counts)
	{
		// The counts argument must have at least sumCounts.length entries.
		for (int i=0; i<sumCounts.length; i++)
			addCounts(i, counts[i]);
	}
	
	public void addCounts(int[] counts)
	{
		for (int i=0; i<sumCounts.length; i++)
			addCounts(i, counts[i]);
	}
	
	public void addUniformResidueCount(double counts)
	{
		for (int i=0; i<alphabet.size(); i++)
			addCounts(i, counts);
	}
	
	/**
	 * Returns the sum of all counts.
	 */
	public double getTotalCounts()
	{
		double sum = 0;
		for (int i=0; i<sumCounts.length; i++)
			sum += sumCounts[i];
		return sum;
	}
	
	/**
	 * Adds the symbols from a symbol source to the counts
	 * @param seq a symbol source
	 */
	public void addSymbols(SymbolSource seq)
	{
		byte[] buffer = new byte[1024];
		BulkByteIterator it = seq.getSymbolIterator();
		while(it.hasNext())
		{
			// Only the first filled bytes of the buffer are valid on each pass.
			int filled = it.fill(buffer);
			for (int i=0; i<filled; i++)
				addCounts(buffer[i], 1);
		}
	}
	
	/**
	 * Gets the distribution given a flat prior, i.e. what is returned by getDistributionGivenPrior(new double[]{1/n, ..., 1/n});
	 * @return Distribution of posterior probability for the amino acids with a flat prior.
	 */
	public double[] getDistributionFlatPrior()
	{
		double[] prior = new double[alphabet.size()];
		Arrays.fill(prior, 1.0/(double) alphabet.size());
		return getDistributionGivenPrior(prior);
	}
	
	/**
	 * Estimates the residue distribution for the counts given a prior probability.
	 * @param prior the prior probability distribution
	 * @return Distribution of posterior probability for the amino acids given the prior.
	 */
	public double[] getDistributionGivenPrior(double[] prior)
	{
		double[] prob = new double[alphabet.size()];
		boolean found = false;
		
		// Each symbol's count is split over the residues in proportion to its distribution times
		// the prior. For example, a symbol matching two residues with priors 0.2 and 0.3 gives
		// them 0.4 and 0.6 of its count. When every matching residue has a zero prior, the
		// division yields NaN.
		for (byte j = 0; j < sumCounts.length; j++) {
			if (sumCounts[j] != 0) {
				found = true;
				double[] dist = AlphabetTools.getDistribution(alphabet, j);
				double[] posterior = new double[prob.length];
				double sum = 0;
				for (int i=0; i < prob.length; i++) {
					posterior[i] += dist[i] * prior[i];
					sum += posterior[i];
				}
				
				for (int i=0; i < prob.length; i++)
					prob[i] += sumCounts[j] * posterior[i]/sum;
			}
		}
		
		// With no counts, the prior array itself is returned, not a copy.
		if (!found)
			return prior;
		
		double sum = 0.0;
		for (int i = 0; i < prob.length; i++)
			sum += prob[i];
		
		for (int i = 0; i < prob.length; i++)
			prob[i] = prob[i]/sum;
		
		return prob;
	}
	
	/**
	 * Estimates the maximum likelihood distribution for the counts.
	 * Uses the expectation-maximization algorithm.
	 * @return Distribution of posterior probability for the amino acids.
	 */
	public double[] getDistributionMaximumLikelihood()
	{
		// Each pass feeds the last estimate back in as the prior. It stops when no entry moves by
		// 1e-10 or more, or after 100000 passes. A NaN difference never passes the test, so it
		// runs to the cap.
		double[] prob = getDistributionFlatPrior();
		int k = 0;
		double epsilon = 0.0000000001;
		
		double maxDiff;
		do {
			double[] oldProb = prob;
			prob = getDistributionGivenPrior(prob);
			
			maxDiff = 0.0;
			for (int i=0; i < alphabet.size(); i++)
			{
				double d = Math.abs(prob[i] - oldProb[i]);
				if (d > maxDiff) maxDiff = d;
			}
			k++;
		} while(!(maxDiff < epsilon)&&k != 100000);
		
		return prob;
	}
	
	/** Returns the expected number of counts for each residue. It is simply the distribution output scaled by the total number of symbols
	 */
	public double[] getExpectedCountsFlatPrior()
	{
	    double total = getTotalCounts();
		double[] dist = getDistributionFlatPrior();
		double[] counts = dist.clone();
		for (int i = 0; i < counts.length; i++)
			counts[i] *= total;
		return counts;	
	}
	
	/** Returns the expected number of counts for each residue. It is simply the distribution output scaled by the total number of symbols
    */
	public double[] getExpectedCountsGivenPrior(double[] prior)
	{
	    double total = getTotalCounts();
	    double[] dist = getDistributionGivenPrior(prior);
		// Cloning matters because the distribution may be the caller's prior array itself.
		double[] counts = dist.clone();
		for (int i = 0; i < counts.length; i++)
			counts[i] *= total;
		return counts;
	}
	
	/** Returns the expected number of counts for each residue. It is simply the distribution output scaled by the total number of symbols
	 */
	public double[] getExpectedCountsMaximumLikelihood()
	{
	    double total = getTotalCounts();
	    double[] dist = getDistributionMaximumLikelihood();
		double[] counts = dist.clone();
		for (int i = 0; i < counts.length; i++)
			counts[i] *= total;
		return counts;
	}
	
	
	/** Joins synonymous symbols. Calculates sum of nominal counts
	 */
	public void synonimize()
	{
		for (byte i = 0; i < sumCounts.length; i++)
		{
			Symbol sym = alphabet.getSymbol(i);
			
			// The synonym chain is followed to its end, and the count moves to that final symbol's
			// index.
			while (sym instanceof SynonymousSymbol)
				sym = ((SynonymousSymbol)sym).getSynonym();
			
			int index = alphabet.getSymbolIndex(sym.getCharName());
			if (index != i)
			{
				sumCounts[index] += sumCounts[i];
				sumCounts[i] = 0;
			}
		}
	}
	
	/** Joins synonymous symbols. Calculates sum of nominal counts. Does not convert any special symbols, e.g. terminal symbols
    */
	public void synonimizeNoSpecial()
	{
		for (byte i = 0; i < sumCounts.length; i++)
		{
			Symbol sym = alphabet.getSymbol(i);
			
			// The chain stops at a special symbol, so special symbols keep their own counts.
			while (sym instanceof SynonymousSymbol && !(sym instanceof SpecialSymbol))
			    sym = ((SynonymousSymbol)sym).getSynonym();
			
			int index = alphabet.getSymbolIndex(sym.getCharName());
			
			if (index != i) {
				sumCounts[index] += sumCounts[i];
				sumCounts[i] = 0;
			}
		}
	}
}
