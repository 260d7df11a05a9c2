package com.zalvevio.api.clc.math.stats.normalization;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.MathArrayTools;
import com.zalvevio.api.base.util.Null;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.commons.math3.stat.ranking.NaNStrategy;
import org.apache.commons.math3.stat.ranking.NaturalRanking;
import org.apache.commons.math3.stat.ranking.TiesStrategy;

public final class TmmNormalization {
    private TmmNormalization() {
    }

    /** 
    * Proportion of data removed from each side when calculating the log fold change values. 
    * 0.3 means 30% of the biggest and 30% of the smallest values will be omitted. 
    */
    private static final double FOLDTRIM = 0.3;
    /**
     * As FOLDTRIM but instead of relative change, the absolute expression
     */
    private static final double EXPRTRIM = 0.05;

    /**
    * Returns normalization factors of the columns of the given matrix. The output
    * is a list of normalization factors with all numbers being positive and having a
    * geometric mean of one.
    * 
    * Calculated by trimming away 30 percent of the M values (log fold changes) and
    * 5 percent of the A values (absolute expression) on each side.
    * 
    * This is an implementation of EdgeR.calcNormFactors with method equals to TMM.
    * 
    * @param samples
    *            the gene/sample matrix.
    * @return array with one scaling factor per sample.
    */
    public static double[] getFactors(double[][] samples) {
        return getFactors(samples, Collections.emptyList());
    }
    
    /**
    * Returns normalization factors of the columns of the given matrix. The output
    * is a list of normalization factors with all numbers being positive and having a
    * geometric mean of one.
    * 
    * Calculated by trimming away 30 percent of the M values (log fold changes) and
    * 5 percent of the A values (absolute expression) on each side.
    * 
    * This is an implementation of EdgeR.calcNormFactors with method equals to TMM.
    * 
    * @param samples
    *            the gene/sample matrix.
    * @param sampleNames
    *            the samples' names.
    * @return array with one scaling factor per sample.
    */
    public static double[] getFactors(double[][] samples, List<String> sampleNames) {
        double[] result = new double[samples.length];
        // The reference is chosen first. It gets log factor 0 and every other sample is measured
        // against it.
        int referenceColumn = findReferenceColumn(samples);
        // The reference name is logged only when the names line up one-to-one with the samples.
        if (!Null.isEmpty(sampleNames) && samples.length == sampleNames.size()) {
            ClcLogger.Algo.info("Using sample " + sampleNames.get(referenceColumn) + " as the reference for TMM normalization.");
        }
        for (int k = 0; k < samples.length; k++) {
            if (k == referenceColumn) {
                result[k] = 0; // Log 1 = 0
            } else {
                result[k] = calculateLogarithimNormalizationFactor(samples[k], samples[referenceColumn]);
            }
        }
        // Factors so far are natural logs relative to the reference. This rescales them to a
        // geometric mean of one.
        return getProductScaling(result);
    }
    
    /**
     * Calculates the logarithm of the normalization factor for the column
     * samples, using only the entries that are finite and non-zero in both columns. <br/>
     * This is an implementation of EdgeR.calcFactorTMM.
     *
     * Exact results may differ due to rounding of integers and doubles.
     *
     * @param samples
     *            the column that will be the basis of the normalization. Not modified.
     * @param reference
     *            the column that is a reference for the normalization. Not modified.
     * @return the normalized TMM value for the check column with respect to the trim column, or 0 if
     * the columns have length one, or no entry is finite and non-zero in both columns
     */
    final static double calculateLogarithimNormalizationFactor(double[] samples, double[] reference) {
        if(samples.length!=reference.length || samples.length==0 || reference.length==0){
            throw new IllegalArgumentException("The main column and reference column must be of equal length.");
        }
        // A single entry gives nothing to trim, so the factor is neutral (log 1).
        if(samples.length == 1 || reference.length == 1){
            return 0;
        }
    	// Library totals nk and nr use every finite value, including entries later left out of M
    	// and A.
    	double nk = 0, nr = 0; 
    	int length = 0; // not necessarily same length as input since may include infinite values
    	for(int g = 0 ; g < samples.length; g++){
    		if(Double.isFinite(samples[g])){
    			nk += samples[g];
    		}
    		if(Double.isFinite(reference[g])){
    			nr += reference[g];
    		}
    		// length counts only the entries usable on the log scale: finite and non-zero in both
    		// columns.
    		if(Double.isFinite(samples[g]) && Double.isFinite(reference[g]) && samples[g] != 0 && reference[g] != 0){
    			length++;
    		}
    	}
        //if no data has been added, don't do any normalization
        if(length == 0){
            return 0;
        }
        
        //for indexing of fold changes
        int foldTrimStart = (int)Math.floor(length*FOLDTRIM) + 1; 
        int foldTrimEnd = (int)Math.ceil(length*(1-FOLDTRIM));
        
        // for indexing of expression levels
        int exprTrimStart = (int)Math.floor(length*EXPRTRIM) + 1;
        int exprTrimEnd = (int)Math.ceil(length*(1-EXPRTRIM));
        
        // trimming consists of ranking the log fold change values
        // and the weighted values to identify and remove the outliers
        
        // find fold changes and weighted values for each entry
    	double[] mgs = new double[length];
    	double[] ags = new double[length];
    	int[] values = new int[length];
    	
    	int f = 0;
    	for(int g = 0 ; g < samples.length; g++){
    	    if(!Double.isFinite(samples[g]) || !Double.isFinite(reference[g]) || samples[g] == 0 || reference[g] == 0){
                continue;
            }
    		
    		// M value: natural-log ratio of the two proportions, each count divided by its library
    		// total.
    		mgs[f] = Math.log((samples[g]*nr)/(nk*reference[g]));
    		// A value: mean of the two log proportions, i.e. the log of their geometric mean.
    		ags[f] = 0.5*Math.log((samples[g]/nk)*(reference[g]/nr));
    		// Maps each position in mgs and ags back to its original row, so the raw counts can be
    		// looked up for the weights.
    		values[f] = g;
    		f++;
    	}
    	
    	// ranks used to identify outliers
    	double[] mgsRank = new NaturalRanking(NaNStrategy.REMOVED, TiesStrategy.AVERAGE).rank(mgs);
        double[] agsRank = new NaturalRanking(NaNStrategy.REMOVED, TiesStrategy.AVERAGE).rank(ags);

        // Calculate TMM by summing over valid values
        double topSum = 0, bottomSum = 0;
        for(int g = 0; g < mgsRank.length; g++){
        	// An entry must survive both trims to contribute.
        	if(mgsRank[g] >= foldTrimStart && mgsRank[g] <= foldTrimEnd && agsRank[g] >= exprTrimStart && agsRank[g] <= exprTrimEnd){
        		int idx = values[g];
        		
        		double mrgk = mgs[g]; 
        		// Weight is the inverse of the approximate variance of the M value, so low-count
        		// entries count less.
        		double wrgk = 1/((nk - samples[idx])/(nk*samples[idx]) + (nr - reference[idx])/(nr*reference[idx]));
        		
        		topSum += mrgk*wrgk;
        		bottomSum += wrgk;
        	}
        }

        // Weighted mean of the kept M values, still on the natural-log scale.
        return topSum/bottomSum;
    }
    

    /**
     * As calcNormFactors
     */
    private static final double[] getProductScaling(double[] scaling) {
        double[] result = new double[scaling.length];
        // Sum of the log factors; its mean is the log of their geometric mean.
        double productScale = Arrays.stream(scaling).sum();
        productScale = 1.0/Math.exp(productScale/scaling.length); //logarithmic (thus all values sum up to 0)
        for (int k = 0; k < scaling.length; k++) {
            // Example: log factors {0, ln 4} have mean ln 2, giving factors {0.5, 2} with product
            // 1.
            result[k] = productScale*Math.exp(scaling[k]); //exponize
        }
        return result;
    }

    /**
     * Method to find the sample to use as reference in the TMM normalization. This is done by first normalizing for the absolute expression of each sample to the total sum of the sample. 
     * Then computing the (non-linear) correction function which in this case is 0.75 quantile + 0.25*(fraction of rows with zero expression) (and then taking the same quantile of the
     * sample in question). The reference sample is set to the sample that is closest to the arithmetic average of the correction function for the samples.
     * 
     * This is an implementation of EdgeR.refColumn
     * 
     * @param samples
     *            input data
     * @return column to use as reference
     */
    private static int findReferenceColumn(double[][] samples) {
        // Working copy holding each sample's values as proportions of its finite total. Non-finite
        // entries stay 0.
        final double[][] sampleClone = new double[samples.length][samples[0].length];
        final double[] percentiles = new double[samples.length];
        double avgPercentiles = 0;
        final double percentile75WithoutZeroExpression = getPercentile75AfterDiscardingZeroExpressionRows(samples);
        // Create normalized clone so user input is not changed
        for (int k = 0; k < samples.length; k++) {
        	double nk = 0;
        	for(int g = 0; g < samples[k].length; g++){
        		if(Double.isFinite(samples[k][g])){
        			nk += samples[k][g]; //sum gene rows
        		}
        	}
        	
        	for(int g = 0; g < samples[k].length; g++){
        		if(Double.isFinite(samples[k][g])){
        			// A sample whose finite total is 0 gets all-zero proportions instead of a
        			// division by zero.
        			sampleClone[k][g] = (nk == 0) ? 0 : (samples[k][g]/nk);
        		}
        	}
            // A single-gene sample uses its only proportion. Otherwise the shared quantile (0.75
            // or higher) of the sample's proportions is used.
            percentiles[k] = sampleClone[k].length == 1 ? sampleClone[k][sampleClone[k].length - 1] : MathArrayTools.percentile(sampleClone[k], percentile75WithoutZeroExpression);
            avgPercentiles += percentiles[k];
        }

        int result = -1;
        double bestSoFar = Double.POSITIVE_INFINITY;
        avgPercentiles /= samples.length;

        // The reference is the sample whose quantile is closest to the mean over samples. On equal
        // distance the lower index wins.
        for (int k = 0; k < samples.length; k++) {
            double temp = Math.abs(avgPercentiles - percentiles[k]);
            if (temp < bestSoFar) {
                bestSoFar = temp;
                result = k;
            }
        }
        // Reached only when no distance compares below infinity, e.g. when the quantiles are NaN.
        if (result == -1) {
            throw new IllegalArgumentException("No reference column could be determined. Check your input.");
        }

        return result;
    }
    
    /**
     * Calculates the 75 percentile of the input data discarding any genes that exhibit no expression at all. The percentile of the input may 
     * be greater or equal to 75 depending on the number of ignored genes.
     * 
     * This is an implementation of (reusing some code) in EdgeR.refColumn
     * 
     * @param expression
     * 	the input data (dimensions [sample][gene])
     * @return The percentage (between 0.75 and 1) that should be used to get the percentile of the data.
     */
    static double getPercentile75AfterDiscardingZeroExpressionRows(double[][] expression){
    	// Genes with zero expression in all samples shift the percentile upwards
    	final int size = expression[0].length;
    	// A row counts as zero expression only when it is exactly 0.0 in every sample.
    	long numberOfZeroExpressionRows = IntStream.range(0,size).filter(x -> {
    		for(double[] y :expression){
    			if(y[x] != 0.0){
    				return false;
    			}
    		}
    		return true;
    	}).count();
    	// Example: 20 of 100 rows all zero gives 0.75 + 0.25 * 0.2 = 0.8.
    	double fractionOfZeroExpressionRows = (double)numberOfZeroExpressionRows/size;
    	return 0.75 + 0.25*fractionOfZeroExpressionRows;
    }
}
