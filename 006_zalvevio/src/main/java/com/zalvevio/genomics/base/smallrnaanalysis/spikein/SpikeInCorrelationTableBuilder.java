/*
 * Computes pairwise squared Pearson correlations of spike-in read fractions between samples.
 * Tables are collected through addSpikeInTable. Once all are added, done visits each unordered
 * pair of tables. It builds each sample's set of poorly expressed spike-ins on first use and
 * caches it by sample name, then passes the union of the pair's two sets to computeRSquared. The
 * result holds the samples in the order added, two mirrored entries per pair, and the exclusion
 * sets.
 */
package com.zalvevio.genomics.base.smallrnaanalysis.spikein;

import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SpikeInTable;
import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SpikeInTableEntry;
import com.zalvevio.api.clc.math.basicstats.Distance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SpikeInCorrelationTableBuilder {
	
	/**
	 * A spike-in enters a pair's correlation only if at least one of the two tables gives it this
	 * many reads or more.
	 */
	static final int MINIMUM_COUNT_IN_ONE = 10;
	/**
	 * A spike-in below this count in a sample is excluded from every pair that sample takes part
	 * in.
	 */
	static final int MINIMUM_COUNT_IN_ALL = 5;
	/**
	 * Floor on the fraction of reads, one in a million; a ratio below it also excludes the
	 * spike-in from the sample's pairs.
	 */
	static final double MINIMUM_FRACTION = 0.000001;
	
	
	/**
	 * Tables in the order added; this order sets the sample list and which table is lhs in each
	 * pair.
	 */
	private final List<SpikeInTable> tables = new ArrayList<>();

	public void addSpikeInTable(SpikeInTable table) {
		tables.add(table);
	}
	
	public SpikeInCorrelationTable done() {
		// Keyed by sample name, so tables sharing a name reuse the exclusion set computed for the
		// first of them.
		Map<String, Set<String>> excludeSpikeInsForSample = CreateMap.of();
		List<String> samples = new ArrayList<>(tables.size());
		for (int i = 0; i < tables.size(); i++) {
			samples.add(tables.get(i).getSampleName());
		}
		Collection<SpikeInCorrelationTable.Entry> entries = new ArrayList<>();
		for (int i = 0; i < tables.size(); i++) {
			SpikeInTable lhsTable = tables.get(i);
			Set<String> excludedSpikeInsLhs = excludeSpikeInsForSample.get(lhsTable.getSampleName());
			if (excludedSpikeInsLhs == null) {
				excludedSpikeInsLhs = insufficientlyExpressed(lhsTable);
				excludeSpikeInsForSample.put(lhsTable.getSampleName(), excludedSpikeInsLhs);
			}
			
			// Starting at i + 1 visits each unordered pair once and never pairs a sample with
			// itself, so no diagonal entry is made.
			for (int j = i + 1; j < tables.size(); j++) {
				SpikeInTable rhsTable = tables.get(j);
				Set<String> excludedSpikeInsRhs = excludeSpikeInsForSample.get(rhsTable.getSampleName());
				if (excludedSpikeInsRhs == null) {
					excludedSpikeInsRhs = insufficientlyExpressed(rhsTable);
					excludeSpikeInsForSample.put(rhsTable.getSampleName(), excludedSpikeInsRhs);
				}
				
				// A spike-in insufficiently expressed in either sample is left out of the pair's correlation
				Set<String> excludedSpikeIns = CreateSet.of();
				excludedSpikeIns.addAll(excludedSpikeInsLhs);
				excludedSpikeIns.addAll(excludedSpikeInsRhs);
				
				double rSquared = computeRSquared(lhsTable, rhsTable, Collections.unmodifiableSet(excludedSpikeIns));
				SpikeInCorrelationTable.Entry entry1 = new SpikeInCorrelationTable.Entry(lhsTable.getSampleName(), rhsTable.getSampleName(), rSquared);
				// The mirrored entry carries the same value, so lookups work with the two samples
				// in either order.
				SpikeInCorrelationTable.Entry entry2 = new SpikeInCorrelationTable.Entry(rhsTable.getSampleName(), lhsTable.getSampleName(), rSquared);
				entries.add(entry1);
				entries.add(entry2);
			}
		}
		
		return new SpikeInCorrelationTable(samples, entries, excludeSpikeInsForSample);
	}

	/**
	 * Example with exclusions as done builds them: a spike-in with 12 reads in lhs and 3 in rhs
	 * passes the count-10 test through lhs, but is removed because 3 is below 5 in rhs. A name
	 * present in only one table is kept if it passes there, and it gets ratio 0.0 for the other
	 * table.
	 */
	static double computeRSquared(SpikeInTable lhsTable, SpikeInTable rhsTable, Set<String> excludedSpikeIns) {
		Set<String> expressedInAtLeastOneSample = new HashSet<>();
		updateMinimumExpressedNamesInAny(expressedInAtLeastOneSample, lhsTable);
		updateMinimumExpressedNamesInAny(expressedInAtLeastOneSample, rhsTable);
		expressedInAtLeastOneSample.removeAll(excludedSpikeIns);
		Map<String,Double> lhsRatioMap = getSpikeInToRatio(lhsTable);
		Map<String,Double> rhsRatioMap = getSpikeInToRatio(rhsTable);
		double[] lhsRatios = new double[expressedInAtLeastOneSample.size()];
		double[] rhsRatios = new double[expressedInAtLeastOneSample.size()];
		int index = 0;
		// Both arrays are filled in the same pass over the set, so index k holds the same spike-in
		// in each despite the set's unspecified order.
		for (String spikeIn : expressedInAtLeastOneSample) {
			double lhsEntry = lhsRatioMap.getOrDefault(spikeIn, 0.0);
			double rhsEntry = rhsRatioMap.getOrDefault(spikeIn, 0.0);
			lhsRatios[index] = lhsEntry;
			rhsRatios[index] = rhsEntry;
			++index;
		}
		double r = Distance.getPearsonCorrelation(lhsRatios, rhsRatios);
		// Squaring drops the sign, so a strong negative correlation also yields a value near 1.
		return Math.pow(r,2);
	}


	/**
	 * Adds each entry name whose count reaches MINIMUM_COUNT_IN_ONE; the set carries over between
	 * calls, so two calls build a union.
	 */
	private static void updateMinimumExpressedNamesInAny(Set<String> toBeUpdated, SpikeInTable table) {
		for (SpikeInTableEntry entry : table.getEntries()) {
			if (entry.getCount() >= MINIMUM_COUNT_IN_ONE) {
				toBeUpdated.add(entry.getName());
			}
		}
	}
	
	// Spike-ins with too few reads or too small a fraction of all reads in the sample
	private static Set<String> insufficientlyExpressed(SpikeInTable table) {
		Set<String> result = CreateSet.of();
		for (SpikeInTableEntry entry : table.getEntries()) {
			// Either test alone suffices: 20 reads with a ratio of 0.0000005 is still excluded.
			if (entry.getCount() < MINIMUM_COUNT_IN_ALL || entry.getRatio() < MINIMUM_FRACTION) {
				result.add(entry.getName());
			}
		}
		return Collections.unmodifiableSet(result);
	}
	

	/**
	 * Maps each entry name to its fraction of the sample's reads; a repeated name keeps the last
	 * entry's ratio.
	 */
	private static Map<String,Double> getSpikeInToRatio(SpikeInTable lhsTable) {
		Map<String,Double> result = new HashMap<>();
		for (SpikeInTableEntry entry : lhsTable.getEntries()) {
			result.put(entry.getName(), entry.getRatio());
		}
		return result;
	}
}
