package com.zalvevio.api.structure.base.utils;

import com.zalvevio.api.structure.base.datatypes.DockingResultsTable;
import com.zalvevio.api.structure.base.datatypes.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class for calculation of enrichment measures.
 */
public class EnrichmentMeasures {
	
	private final double bedroc;
	private final double auc;
	private final double auc01;
	private final double auc1;
	private final double auc2;
	private final double ef1;
	private final double ef2;
	private final double ef5;
	private final double ef10;

	
	EnrichmentMeasures(double bedroc, double auc, double auc01, double auc1, double auc2, double ef1, double ef2, double ef5, double ef10) {
		this.bedroc = bedroc;
		this.auc = auc;
		this.auc01 = auc01;
		this.auc1 = auc1;
		this.auc2 = auc2;
		this.ef1 = ef1;
		this.ef2 = ef2;
		this.ef5 = ef5;
		this.ef10 = ef10;
	}

	/**
	 * Returns the values.
	 * @return the values
	 */
	public List<Double> getValues() {
		// Order must match getNames entry for entry.
		List<Double> v = new ArrayList<>();
		v.add(bedroc);
		v.add(auc);
		v.add(auc01);
		v.add(auc1);
		v.add(auc2);
		v.add(ef1);
		v.add(ef2);
		v.add(ef5);
		v.add(ef10);
		
		return v;
	}
	
	/**
	 * Returns the names of EnrichmentMeasure
	 * @return names of EnrichmentMeasures
	 */
	public List<String> getNames() {
		List<String> n = new ArrayList<>();
		n.add("BEDROC");
		n.add("AUC");
		n.add("AUC 0.1%");
		n.add("AUC 1%");
		n.add("AUC 2%");
		n.add("EF 1%");
		n.add("EF 2%");
		n.add("EF 5%");
		n.add("EF 10%");
		
		return n;
	}
	
	/**
	 * Calculates all enrichment measures.
	 * @param namesOfNativeBinders String names of native binders
	 * @param dockingResults DockingResultsTable
	 * @return all enrichment measures
	 * @throws InterruptedException
	 */
	public static EnrichmentMeasures calculate(Map<String, Integer> namesOfNativeBinders, DockingResultsTable dockingResults) throws InterruptedException {		
		
		// Molecules must already be in rank order, best first, because both ranks and the AUC walk
		// read them in iteration order. Each name's count must equal the number of molecules with
		// that name, or ranks overflows or keeps zero entries.
		int compoundsCount = dockingResults.getMoleculeCount();
		int nativeBindersCount = 0;
		for (Integer count : namesOfNativeBinders.values()) {
			nativeBindersCount += count;
		}

		//find the locations of the native binders within the ligand set (counting from one, as that is needed in the enrichment factors calculation)
		int[] ranks = new int[nativeBindersCount];
		// Ranks start at 1, so rank r lies within the top r compounds. With 300 compounds, rank 3
		// is still inside the top 1%.
		int compoundIndex = 1;
		int rankIndex = 0;
		for (Molecule m : dockingResults.getMolecules()) {
			String name = m.getName();
			if (namesOfNativeBinders.containsKey(name)) {
				ranks[rankIndex] = compoundIndex;
				++rankIndex;
			}
			++compoundIndex;
		}
		assert (ranks.length == nativeBindersCount);

		//calculate the enrichment factors
		double[] ef = calcEnrichmentFactors(compoundsCount, ranks);
				
		//calculate the bedroc
		double bedroc = calcBedroc(compoundsCount, ranks, 20);
		
		//calculate the AUC
		double auc = calcAuc(nativeBindersCount, namesOfNativeBinders, dockingResults, 1.0);
		
		//calculate the AUC at 0.1%
		double auc_01 = calcAuc(nativeBindersCount, namesOfNativeBinders, dockingResults, 0.001);
		
		//calculate the AUC at 1%
		double auc_1 = calcAuc(nativeBindersCount, namesOfNativeBinders, dockingResults, 0.01);
		
		//calculate the AUC at 2%
		double auc_2 = calcAuc(nativeBindersCount, namesOfNativeBinders, dockingResults, 0.02);
		
		return new EnrichmentMeasures(bedroc, auc, auc_01, auc_1, auc_2, 
									  ef[0], ef[1], ef[2], ef[3]);
	}
	
	
	/**
	 * Calculates enrichment factors.
	 * @param compoundsCount number of compounds in database
	 * @param ranks rank of each native binders in database
	 * @return enrichment factors
	 */
	private static double[] calcEnrichmentFactors(int compoundsCount, int[] ranks) {
		// Cutoffs truncate: 150 compounds give top 1% = 1, 2% = 3, 5% = 7 and 10% = 15.
		int onePercentCount = (int) (compoundsCount * 0.01);
		int twoPercentCount = (int) (compoundsCount * 0.02);
		int fivePercentCount = (int) (compoundsCount * 0.05);
		int tenPercentCount = (int) (compoundsCount * 0.1);
		
		
		int numberOfActivesFoundOnePercent = 0;
		int numberOfActivesFoundTwoPercent = 0;
		int numberOfActivesFoundFivePercent = 0;
		int numberOfActivesFoundTenPercent = 0;
		
		// The break relies on ranks rising, which holds because they were filled in iteration
		// order.
		for (int i = 0; i < ranks.length; ++i) {
			//note that the ranks have been sorted
			if (ranks[i] > tenPercentCount)
				break;
			
			//ranks[i] is within the top 10%
			if (ranks[i] <= onePercentCount)
				++numberOfActivesFoundOnePercent;
			else if (ranks[i] <= twoPercentCount) 
				++numberOfActivesFoundTwoPercent;
			else if (ranks[i] <= fivePercentCount) 
				++numberOfActivesFoundFivePercent;
			else if (ranks[i] <= tenPercentCount) 
				++numberOfActivesFoundTenPercent;
		}
		
		// Counts were binned exclusively; these sums make each one cumulative.
		numberOfActivesFoundTwoPercent += numberOfActivesFoundOnePercent;
		numberOfActivesFoundFivePercent += numberOfActivesFoundTwoPercent;
		numberOfActivesFoundTenPercent += numberOfActivesFoundFivePercent;

		double[] ef = new double[4];
		// EF is the fraction of actives found divided by the fraction screened. For example, 2 of
		// 10 actives in the top 1% gives 0.2 / 0.01 = 20. With no actives this is 0/0, which is
		// NaN.
		ef[0] = (double) numberOfActivesFoundOnePercent / ranks.length / 0.01;
		ef[1] = (double) numberOfActivesFoundTwoPercent / ranks.length / 0.02;
		ef[2] = (double) numberOfActivesFoundFivePercent / ranks.length / 0.05;
		ef[3] = (double) numberOfActivesFoundTenPercent / ranks.length / 0.10;

		return ef;
	}
	
	
	
	/**
	 * Calculates BEDROC.
	 * @param compoundsCount number of compounds in database
	 * @param ranks ranks for each native binder
	 * @param alpha parameter
	 * @return bedroc
	 */
	private static double calcBedroc(int compoundsCount, int[] ranks, double alpha) {
		// BEDROC: sum/denom is the RIE, which mult and add rescale into [0, 1]. If every compound
		// is active, rA = 1 and add divides by zero.
		double count = (double)compoundsCount;
		double sum = 0.0;
		for (int i = 0; i < ranks.length; ++i) {
			sum += Math.exp(-alpha*(((double)ranks[i])/count));
		}
		
		double n = (double)ranks.length;
		double rA = n/count;
		double denom = rA*((1.0 - Math.exp(-alpha))/(Math.exp(alpha/count)-1.0));
		double mult = rA*Math.sinh(alpha/2.0)/(Math.cosh(alpha/2.0)-Math.cosh(alpha/2.0-alpha*rA));
		double add = 1.0/(1-Math.exp(alpha*(1-rA)));
		
		return sum/denom*mult+add;
	}
	
	
	
	/**
	 * Calculates Area under the ROC Curve.
	 * @param nativeBindersCount number of native binders
	 * @param namesOfNativeBinders name of native ligands in database
	 * @param dockingResults data to be used for calculation
	 * @param topPercentage top percentage to be included in calculation (only matters if it is not 1.0)
	 * @return auc
	 */
	private static double calcAuc(int nativeBindersCount, Map<String, Integer> namesOfNativeBinders, DockingResultsTable dockingResults, double topPercentage) {
		// Trapezoidal ROC area over molecules in score order. A trapezoid closes only when the
		// score changes, so tied scores form one diagonal step. The Score column must hold
		// doubles.
		double scorePrev = Double.NEGATIVE_INFINITY;
		double fp = 0.0;
		double tp = 0.0;
		double fpPrev = 0.0;
		double tpPrev = 0.0;
		double auc = 0.0;
		int scoreColumnIndex = dockingResults.getHeader().getIndexOf("Score");
		
		int compoundsCount = dockingResults.getMoleculeCount();
		
		for (Molecule m : dockingResults.getMolecules()) {
			double score = (double) m.getMoleculeData().getData().get(scoreColumnIndex);
			
			if (score != scorePrev) {
				// Partial AUC stops once false positives reach topPercentage of the decoys; for
				// example, 1000 decoys at 1% stops at 10. It then clips the last trapezoid's width
				// and divides by the partial area.
				if (fp >= (compoundsCount - nativeBindersCount)*topPercentage) {
					//fp crosses the topPercentage limit for calculation, so do an linear interpolation
					//to decide the point at which the topPercentage threshold is crossed
					
					double rat = ((compoundsCount - nativeBindersCount)*topPercentage - fpPrev)/(fp - fpPrev);
					
					auc += rat*(fp-fpPrev)*(tp+tpPrev)/2.0;
					return auc/(((double)nativeBindersCount)*((double)(compoundsCount-nativeBindersCount))*topPercentage);
				} else {
					auc += (fp-fpPrev)*(tp+tpPrev)/2.0;
					scorePrev = score;
					fpPrev = fp;
					tpPrev = tp;
				}
			}
			
			if (namesOfNativeBinders.containsKey(m.getName())) {
				tp += 1.0;
			} else {
				fp += 1.0;
			}
		}
		auc += (fp-fpPrev)*(tp+tpPrev)/2.0;
		// No actives or no decoys makes this denominator zero.
		return auc/(((double)nativeBindersCount)*((double)(compoundsCount-nativeBindersCount))); 
	}
}
