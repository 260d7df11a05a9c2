/*
 * Holds per-chromosome case coverage, control coverage, target counts and targeted position
 * counts, together with the split into normal and abnormal chromosomes. The nested Builder accepts
 * each value once per chromosome. calculateNormalChromosomes must then run once to derive the
 * split, and only after that does finish() produce an instance. The instance takes over the
 * builder's maps and sets rather than copying them. Getters look values up by chromosome, and the
 * totals add coverage over the normal chromosomes only; toString lays the same data out as a
 * sorted table.
 */
package com.zalvevio.plugins.cnvdetection.tools.coverage;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.ChromosomeNameComparator;
import com.zalvevio.plugins.cnvdetection.algo.report.CnvReportBuilder;
import com.zalvevio.plugins.cnvdetection.parameters.CnvDetectionParameters;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CnvChromosomeCoverageInfo {
	
	public static class Builder {
		public Builder(CnvDetectionParameters params, Algo algo) {
			this.params = params;
			this.algo = algo;
		}
		/**
		 * Each setter rejects a second value for the same chromosome with
		 * IllegalArgumentException, so a stored value can never be overwritten.
		 */
		public void setNumberOfTargets(Chromosome c, int count) {
			if(numberOfTargets.containsKey(c)) {
				throw new IllegalArgumentException("Number of targets has already been set for chromosome " + c.getName() + "!");
			}
			this.numberOfTargets.put(c, count);
		}
		public void setNumberOfTargetedPositions(Chromosome c, long positions) {
			if(numberOfTargetedPositions.containsKey(c)) {
				throw new IllegalArgumentException("Number of targeted positions has already been set for chromosome " + c.getName() + "!");
			}
			this.numberOfTargetedPositions.put(c, positions);
		}
		public void setControlChromosomeCoverage(Chromosome c, double coverage) {
			if(controlChromosomeCoverages.containsKey(c)) {
				throw new IllegalArgumentException("Coverage for chromosome " + c.getName() + " has already been set!");
			}
			
			controlChromosomeCoverages.put(c, coverage);
		}
		public void setCaseChromosomeCoverage(Chromosome c, double coverage) {
			if(caseChromosomeCoverages.containsKey(c)) {
				throw new IllegalArgumentException("Coverage for chromosome " + c.getName() + " has already been set!");
			}
			
			caseChromosomeCoverages.put(c, coverage);
		}
		public CnvChromosomeCoverageInfo finish() {
			if(!normalsCalculated) {
				throw new IllegalStateException("Normal chromosomes must be calculated first!"); 
			}
			// Requires identical chromosome sets for case and control; the target and position
			// maps are not checked here.
			if(!controlChromosomeCoverages.keySet().containsAll(caseChromosomeCoverages.keySet()) || 
					!caseChromosomeCoverages.keySet().containsAll(controlChromosomeCoverages.keySet())) {
				throw new IllegalStateException("Both case and control coverages must be set for every chromosome!");
			}
			return new CnvChromosomeCoverageInfo(this);
		}
		
		/**
		 * Uses whatever values have been set so far, so all setters must be called first; the
		 * calculator reads all four maps.
		 */
		public void calculateNormalChromosomes(String name, CnvReportBuilder[] cnvReportBuilders, OutputHandler handler) {
			if(normalsCalculated) {
				throw new IllegalStateException("The normal chromosomes have already been calculated!");
			}
			Set<Chromosome> normalChromosomes = CnvChromosomeAnalysisCalculator.collectNormalChromosomesFromCoverages(controlChromosomeCoverages, caseChromosomeCoverages, numberOfTargets, numberOfTargetedPositions, name, cnvReportBuilders, params, algo, handler);
			Set<Chromosome> abnormalChromosomes = new HashSet<Chromosome>();
			
			// Abnormal means present in the case map but not in the normal set. When the
			// calculator falls back to all chromosomes this set ends up empty, and when it returns
			// an empty set every chromosome is abnormal.
			abnormalChromosomes.addAll(caseChromosomeCoverages.keySet());
			abnormalChromosomes.removeAll(normalChromosomes);
			
			this.normalChromosomes = normalChromosomes;
			this.abnormalChromosomes = abnormalChromosomes;
			this.normalsCalculated = true;
		}
		
		private final Map<Chromosome, Double> controlChromosomeCoverages = new HashMap<Chromosome, Double>();
		private final Map<Chromosome, Double> caseChromosomeCoverages = new HashMap<Chromosome, Double>();
		private final Map<Chromosome, Integer> numberOfTargets = new HashMap<Chromosome, Integer>(); 
		private final Map<Chromosome, Long> numberOfTargetedPositions = new HashMap<Chromosome, Long>();
		
		private Set<Chromosome> normalChromosomes = null;
		private Set<Chromosome> abnormalChromosomes = null;
		/**
		 * Package-private flag that blocks a second call to calculateNormalChromosomes and any
		 * call to finish() before it.
		 */
		boolean normalsCalculated = false;
		
		private final CnvDetectionParameters params;
		private final Algo algo;
	}
	
	@Override
	public String toString() {
		// Columns follow ChromosomeNameComparator order. The header row lists quoted names, with
		// (!) marking chromosomes outside the normal set. It is followed by comma-separated rows
		// of control coverage, case coverage, target counts and targeted positions.
		TreeSet<Chromosome> sortedSet = new TreeSet<Chromosome>(new ChromosomeNameComparator());
		sortedSet.addAll(caseChromosomeCoverages.keySet());
		
		StringBuilder result = new StringBuilder();
		
		for (Chromosome c : sortedSet) {
			if(normalChromosomes.contains(c)) {
				result.append("\"" + c.getName() + "\" ");
			} else {
				result.append("\"" + c.getName() + "(!)\" ");
			
			}
		}
		
		result.append("\n");
		
		for (Chromosome c : sortedSet) {
			result.append(String.format("%.2f", controlChromosomeCoverages.get(c))
					+ ",");
		}

		// remove last comma
		result.deleteCharAt(result.length() - 1);
		result.append("\n");

		for (Chromosome c : sortedSet) {
			result.append(String.format("%.2f", caseChromosomeCoverages.get(c))
					+ ",");
		}
		// remove last comma
		result.deleteCharAt(result.length() - 1);
		result.append("\n");		

		for (Chromosome c : sortedSet) {
			result.append(String.format("%d", numberOfTargets.get(c))
					+ ",");
		}
		// remove last comma
		result.deleteCharAt(result.length() - 1);
		result.append("\n");	
		
		for (Chromosome c : sortedSet) {
			result.append(String.format("%d", numberOfTargetedPositions.get(c))
					+ ",");
		}
		// remove last comma
		result.deleteCharAt(result.length() - 1);
		result.append("\n");	
		
		return new String(result);
	}
	
	private CnvChromosomeCoverageInfo(Builder builder) {
		// These references are shared, not copied, so the instance sees the builder's maps and
		// sets directly.
		controlChromosomeCoverages = builder.controlChromosomeCoverages;
		caseChromosomeCoverages = builder.caseChromosomeCoverages;
		normalChromosomes = builder.normalChromosomes;
		abnormalChromosomes = builder.abnormalChromosomes;
		numberOfTargets = builder.numberOfTargets;
		numberOfTargetedPositions = builder.numberOfTargetedPositions;
	}

	public double getCaseChromosomeCoverage(Chromosome c) {
		// Unboxes the stored Double, so asking for a chromosome that has no entry throws
		// NullPointerException; the other per-chromosome getters behave the same way.
		return caseChromosomeCoverages.get(c);
	}
	
	public double getControlChromosomeCoverage(Chromosome c) {
		return controlChromosomeCoverages.get(c);
	}
	
	public int getNumberOfTargets(Chromosome c) {
		return numberOfTargets.get(c);
	}
	
	public long getNumberOfTargetedPositions(Chromosome c) {
		return numberOfTargetedPositions.get(c);
	}
	
	public Set<Chromosome> getNormalChromosomes() {
		// May be an immutable empty set when no chromosome entered the calculator's fit.
		return normalChromosomes;
	}
	
	public Set<Chromosome> getAbnormalChromosomes() {
		return abnormalChromosomes;
	}
	
	public double getCaseTotalNormalChromosomeCoverage() {
		// Only normal chromosomes are summed, so an empty normal set gives a total of 0.
		double total = 0;
		for(Chromosome c : normalChromosomes) {
			total += caseChromosomeCoverages.get(c);
		}
		return total;
	}
	
	public double getControlTotalNormalChromosomeCoverage() {
		double total = 0;
		for(Chromosome c : normalChromosomes) {
			total += controlChromosomeCoverages.get(c);
		}
		return total;
	}
	
	/**
	 * @return all chromosome involved in the analysis
	 */
	public Set<Chromosome> getAllChromosomes() {
		// Returns the case map's live key set, which finish() has checked equals the control key
		// set.
		return caseChromosomeCoverages.keySet();
	}

	private final Map<Chromosome, Double> controlChromosomeCoverages; 
	private final Map<Chromosome, Double> caseChromosomeCoverages; 
	private final Map<Chromosome, Integer> numberOfTargets; 
	private final Map<Chromosome, Long> numberOfTargetedPositions;
	private final Set<Chromosome> normalChromosomes;
	private final Set<Chromosome> abnormalChromosomes;
}
