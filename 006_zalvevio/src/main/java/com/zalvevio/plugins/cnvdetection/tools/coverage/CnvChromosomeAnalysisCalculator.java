/*
 * Sums per-chromosome case and baseline coverage over the target track and decides which
 * chromosomes look normal by regressing case coverage on control coverage.
 * collectNormalChromosomes walks every target region of each chromosome and feeds the totals,
 * target counts and position counts into a CnvChromosomeCoverageInfo.Builder. The builder then
 * calls collectNormalChromosomesFromCoverages. That method fits a line through the origin, drops
 * chromosomes whose studentized residual has a one-sided t tail probability of 0.05 or less, and
 * passes the fit to the report builders. The finished coverage info is then handed to each report
 * builder as normalization data.
 */
package com.zalvevio.plugins.cnvdetection.tools.coverage;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.plugins.cnvdetection.algo.report.CnvReportBuilder;
import com.zalvevio.plugins.cnvdetection.parameters.CnvDetectionParameters;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Performs chromosomal analysis 
 * 
 */
@SuppressWarnings("javadoc")
public class CnvChromosomeAnalysisCalculator {
	/**
	 * Smapmle case coverage information for entire targeted chromosome
	 * @param name case sample name
	 * @param chromosomeAnalysisActivity activity
	 * @param targetTrack target track
	 * @param coverageInfo coverage info
	 * @param cnvReportBuilders report builders
	 * @param params algorithm parameters
	 * @param handler output handler
	 * @param algo algorithm
	 * @return chromosome coverage info
	 * @throws InterruptedException exception
	 * @throws AlgoException exception
	 */
	public static CnvChromosomeCoverageInfo collectNormalChromosomes(String name, Activity chromosomeAnalysisActivity,
			FeatureTrack targetTrack, CnvSampleCoverageInfo coverageInfo,
			CnvReportBuilder[] cnvReportBuilders,
			CnvDetectionParameters params,
			OutputHandler handler, Algo algo) 
	throws InterruptedException, AlgoException {
				
		CnvChromosomeCoverageInfo.Builder chrCoverageInfoBuilder = new CnvChromosomeCoverageInfo.Builder(params, algo);
		
		chromosomeAnalysisActivity.setCurrentActivity("Detecting chromosomal coverage outliers");
		chromosomeAnalysisActivity.checkStop();
		
		// Announces a new case mapping to the coverage source before any region coverage is
		// requested from it.
		coverageInfo.startingNewMapping();
		
		for (Chromosome chr : targetTrack.getGenome().getChromosomes()) {
			// Checked once per chromosome, so a stop request is seen between chromosomes as well
			// as before the loop.
			chromosomeAnalysisActivity.checkStop();
			TrackCursor<Feature> iterator = targetTrack.getTracklet(chr).getCursor();
			int targetCnt = 0;
			long numberOfTargetedPositions = 0;
			double caseCoverage = 0;
			double controlCoverage = 0;
			while(iterator.hasNext()) {
				Region region = iterator.next().get().getRegion();
				// Left holds the case coverage and right the control baseline scaled to the case;
				// the length of the case array is what gets counted as the region's targeted
				// positions.
				Pair<double[], double[]> targetCoverage = coverageInfo.getScaledRegionAndBaseLineCoverage(chr, region);
				caseCoverage += ArrayTools.sum(targetCoverage.left());
				controlCoverage += ArrayTools.sum(targetCoverage.right());
				numberOfTargetedPositions += targetCoverage.left().length;
				
				targetCnt++;
			}
				
			// Every chromosome of the genome gets an entry, even one without targets, so the
			// builder's case and control key sets match and finish() passes its check.
			chrCoverageInfoBuilder.setCaseChromosomeCoverage(chr, caseCoverage);
			chrCoverageInfoBuilder.setControlChromosomeCoverage(chr, controlCoverage);
			chrCoverageInfoBuilder.setNumberOfTargets(chr, targetCnt);
			chrCoverageInfoBuilder.setNumberOfTargetedPositions(chr, numberOfTargetedPositions);
		}
		// Setting the chromosomes for normalization so we can use it for subsequent processing and in the report
		chrCoverageInfoBuilder.calculateNormalChromosomes(name, cnvReportBuilders, handler);
		
		// finish() requires calculateNormalChromosomes to have run first, so these two calls
		// cannot be swapped.
		CnvChromosomeCoverageInfo info = chrCoverageInfoBuilder.finish();

		for(CnvReportBuilder rb : cnvReportBuilders) {
			rb.addNormalizationData(name, coverageInfo, info);
		}
		
		chromosomeAnalysisActivity.setProgress(1);
		return info;
	}
		
	/**
	 * Every chromosome in caseCoverages must also be a key of controlCoverages and
	 * numberOfTargetedPositions, since their values are unboxed without null checks.
	 */
	public static Set<Chromosome> collectNormalChromosomesFromCoverages(Map<Chromosome, Double> controlCoverages, Map<Chromosome, Double> caseCoverages,
			Map<Chromosome, Integer> numberOfTargets,
			Map<Chromosome, Long> numberOfTargetedPositions, String name,
			CnvReportBuilder[] cnvReportBuilders, CnvDetectionParameters params, Algo algo,
			OutputHandler handler) {
		// Regress case coverage on control coverage per chromosome and filter out outliers
		// using studentized residuals.
				
		Set<Chromosome> normalChromosomes = new TreeSet<Chromosome>();

		Set<Map.Entry<Chromosome, Double>> caseCoveragesEntrySet = caseCoverages.entrySet();
		int nrChromosomes = caseCoveragesEntrySet.size();
		
		double totalX = 0;
		int usedChromosomeCount = 0;
		// Passing false drops the intercept, so the fit is case coverage = slope × control
		// coverage through the origin.
		SimpleRegression reg = new SimpleRegression(false);
		Set<Chromosome> usedChromosomes = new TreeSet<Chromosome>();
				
		for (Map.Entry<Chromosome, Double> entry : caseCoveragesEntrySet) {
			Chromosome c = entry.getKey();
			Double caseCoverage = entry.getValue();
						
			// Example: a chromosome with 1000 targeted positions and control coverage 400 is
			// skipped, because 400 is not above 500.
			if (!(numberOfTargetedPositions.get(c) > 0) || !(controlCoverages.get(c) > 0.5 * numberOfTargetedPositions.get(c))) {
				// Skip chromosomes without targeted positions or where the control coverage is at most half the number of targeted positions
				continue;
			}
			
			reg.addData(controlCoverages.get(c), caseCoverage);
			totalX += caseCoverage;
			usedChromosomes.add(c);
			usedChromosomeCount++;
		}

		if (usedChromosomeCount == 0) {
			return Collections.emptySet();
		}

		// With two points there are no degrees of freedom left for the t test. Small inputs
		// therefore return every chromosome that entered the fit, without testing it and without
		// reporting.
		if(nrChromosomes <= 2 || usedChromosomeCount <= 2) {
			normalChromosomes.addAll(usedChromosomes);
			return normalChromosomes;
		}
		
		reg.regress();
				
		//Set up studentized residuals
		final double mSE = reg.getMeanSquareError();
		final double sSX = reg.getXSumSquares();
		final double meanX = totalX / (double) usedChromosomeCount;
		final double oneOverN = 1.0 / usedChromosomeCount;
		// Example: ten chromosomes in the fit give oneOverN of 0.1 and 8 degrees of freedom.
		final int degreesOfFreedom = usedChromosomeCount - 2;
		
		UnivariateFunction hatMatrixValue = new UnivariateFunction() {
			@Override
			public double value(double x) {
				// This returns the value from the diagonal of the hat matrix
				return oneOverN + (x - meanX) * (x - meanX) / sSX;
			}
		};	
		
		MultivariateFunction observedResidual = new MultivariateFunction() {
			@Override
			public double value(double[] point) {				
				double expected = reg.predict(point[0]);
				double observed = point[1];
				return observed - expected;
			}
		};
				
		MultivariateFunction studentizedResidual = new MultivariateFunction() {
			@Override
			public double value(double[] point) {
				double eI = observedResidual.value(point);
				double hI = hatMatrixValue.value(point[0]);
				
				// Dividing by sqrt(MSE × (1 − h)) scales each residual by its own expected spread,
				// so a high-leverage chromosome with a small raw residual can still stand out.
				return  eI / Math.sqrt(mSE * (1 - hI));
			}
		};
		
		TDistribution dist = new TDistribution(degreesOfFreedom);

		// This loop covers every chromosome in caseCoverages, including those left out of the fit,
		// so they are all judged against the same line.
		for (Map.Entry<Chromosome, Double> entry : caseCoveragesEntrySet) {
			Chromosome c = entry.getKey();
			Double caseCoverage = entry.getValue();
					
			double[] point = {controlCoverages.get(c), caseCoverage};
			double sI = studentizedResidual.value(point);
			double pValue;
			// Takes the tail on the residual's own side, a one-sided probability. Example: with 8
			// degrees of freedom, a residual of −2.5 has a lower-tail probability between 0.01 and
			// 0.025, so that chromosome is not kept.
			if(sI < dist.getNumericalMean()) {
				pValue = dist.cumulativeProbability(sI);	
			} else {
				pValue = 1 - dist.cumulativeProbability(sI);
			}
		
			// A chromosome with zero coverage in either sample is never kept here, whatever its
			// p-value.
			if (caseCoverage > 0 && controlCoverages.get(c) > 0 && pValue > 0.05) { 
				normalChromosomes.add(c);
			}
		}
		
		if (normalChromosomes.isEmpty()) {
			if(handler != null && algo != null) {
				handler.postStatus("Warning: chromosomal coverages were abnormal for all chromosomes. Using all chromosomes.", algo);				
			}
			// Falls back to every chromosome in caseCoverages, including those skipped from the
			// fit, so this path never returns an empty set. The warning is posted only when both
			// handler and algo are present.
			normalChromosomes = new HashSet<Chromosome>(caseCoverages.keySet());			
		}
		
		// Only the tested path reports the regression; the early returns above never reach the
		// report builders.
		if (cnvReportBuilders != null) {
			for(CnvReportBuilder rb : cnvReportBuilders) {
				rb.addChromosomeCoverageRegressionInformation(name, controlCoverages, caseCoverages, reg, normalChromosomes, numberOfTargetedPositions, params, algo);	
			}
		}

		return normalChromosomes;
	}
}
