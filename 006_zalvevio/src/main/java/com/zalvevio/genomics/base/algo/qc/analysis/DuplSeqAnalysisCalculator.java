/*
 * Estimates sequence duplication by keying a fixed-length prefix of each read into a per-read-type
 * dictionary and counting how often each prefix recurs. To bound memory, a new prefix enters only
 * while the dictionary is below its size cap and only when a seeded random draw falls under a
 * per-type sampling rate. Prefixes already present are always counted. call fills the dictionaries
 * and must run before getAnalysis, which turns the counts into a distribution and a sorted list of
 * the repeated entries.
 */
package com.zalvevio.genomics.base.algo.qc.analysis;

import com.zalvevio.api.genomics.base.algo.qc.ReadType;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

public class DuplSeqAnalysisCalculator implements Callable<Integer> {
	
	private final List<VeryBasicSequence> analysisBuffer;
	/**
	 * Number of leading symbols compared; shorter reads are keyed on their full length.
	 */
	private final int hashFocus;
	private final int maxDictSize;
	private final Map<ReadType, Double> samplingThreshold;
	private final Random samplingCriteria;
	
	private final Map<ReadType, Map<DuplSeqAnalysisEntry, DuplSeqAnalysisEntry>> dict;

	DuplSeqAnalysisCalculator(
			List<VeryBasicSequence> analysisBuffer, 
			int hashFocus,
			int maxDictSize,
			long totalUnpairedSeqCountToBeExamined, 
			long totalPairedSeqCountToBeExamined
	) {
		super();
		this.analysisBuffer = analysisBuffer;
		this.hashFocus = hashFocus;
		
		// When paired reads are expected the cap is halved, so 100000 becomes 50000 per
		// dictionary; with no reads at all it is 0 and nothing is stored.
		if (totalUnpairedSeqCountToBeExamined == 0) {
			if (totalPairedSeqCountToBeExamined == 0) {
				this.maxDictSize = 0;
			} else {
				this.maxDictSize = maxDictSize /2;
			}
		} else {
			if (totalPairedSeqCountToBeExamined == 0) {
				this.maxDictSize = maxDictSize;
			} else {
				this.maxDictSize = maxDictSize /2;
			}
		}
		
		// The fixed seed makes the sampling repeat exactly for the same buffer in the same order.
		this.samplingCriteria = new Random(0);
		
		double unpairedMaxDictSize = getMaxDictSize(this.maxDictSize, totalUnpairedSeqCountToBeExamined);
		double pairedMaxDictSize = getMaxDictSize(this.maxDictSize, totalPairedSeqCountToBeExamined);
		this.samplingThreshold = new EnumMap<>(ReadType.class);
		this.samplingThreshold.put(ReadType.UNPAIRED, unpairedMaxDictSize);
		this.samplingThreshold.put(ReadType.R1, pairedMaxDictSize);
		this.samplingThreshold.put(ReadType.R2, pairedMaxDictSize);

		this.dict = new EnumMap<>(ReadType.class);
		this.dict.put(ReadType.UNPAIRED, new HashMap<>());
		this.dict.put(ReadType.R1, new HashMap<>());
		this.dict.put(ReadType.R2, new HashMap<>());
	}
	
	private static double getMaxDictSize(int maxDictSize, long totalPairedSeqCountToBeExamined) {
		// Returns the admission rate, capped at 1: a cap of 50000 with 200000 reads gives 0.25,
		// and no reads gives 0.
		return totalPairedSeqCountToBeExamined == 0 ? 0 : Math.min(1, (double) maxDictSize / (double) totalPairedSeqCountToBeExamined);
	}

	@Override
	public Integer call() {
		
		
		// One probe entry is reused for lookups. Each read gets a fresh copy of its prefix, so an
		// entry stored from the probe keeps its own array.
		DuplSeqAnalysisEntry curDuplSeqEntry = new DuplSeqAnalysisEntry();
		
		for (VeryBasicSequence sequence : this.analysisBuffer) {
			
			int focusedSeqLen = Math.min(sequence.length, this.hashFocus);
			if (focusedSeqLen == 0) {
				continue;
			}
			
			ReadType type = sequence.type;
			
			curDuplSeqEntry.symbols = Arrays.copyOf(sequence.symbols, focusedSeqLen);
			curDuplSeqEntry.hashCode = Arrays.hashCode(curDuplSeqEntry.symbols);
			
			DuplSeqAnalysisEntry existingDuplSeqEntry = this.dict.get(type).get(curDuplSeqEntry);
			
			// A random number is drawn only for unseen prefixes while the dictionary has room, so
			// already-known reads do not shift the random sequence.
			if (existingDuplSeqEntry == null && this.dict.get(type).size() < this.maxDictSize) {
				
				if (this.samplingCriteria.nextDouble() < this.samplingThreshold.get(type)) {
					
					existingDuplSeqEntry = new DuplSeqAnalysisEntry();
					existingDuplSeqEntry.symbols = curDuplSeqEntry.symbols;
					existingDuplSeqEntry.hashCode = curDuplSeqEntry.hashCode;
					// Starts at 0 because the shared step below counts this first occurrence.
					existingDuplSeqEntry.count = 0;
					this.dict.get(type).put(existingDuplSeqEntry, existingDuplSeqEntry);
				}
			}

			if (existingDuplSeqEntry != null) {
				existingDuplSeqEntry.count++;
			}
		}
		

		return null;
	}
	
	
	DuplSeqAnalysis getAnalysis() {
		
		ListPerReadType<DuplSeqAnalysisEntry> duplSeqAnalysisEntries = new ListPerReadType<>();
		DistributionPerReadType duplicationCountDistribution = new DistributionPerReadType();
		
		for (ReadType type : ReadType.getOrdered(this.dict.keySet())) {
			for (Map.Entry<DuplSeqAnalysisEntry, DuplSeqAnalysisEntry> duplSeqEntry : this.dict.get(type).entrySet()) {
				DuplSeqAnalysisEntry key = duplSeqEntry.getKey();
				
				duplicationCountDistribution.add(type, key.count); // fill distribution with values even if their count is only 1.
				
				// Only prefixes seen at least twice are listed as duplicates.
				if (key.count > 1) {
					duplSeqAnalysisEntries.add(type, key);
				}
			}
			
		}
		
		// Ordering within each read type is set by the entry's comparator.
		duplSeqAnalysisEntries.sort(new DuplSeqAnalysisEntry.OverrepresentationComparator());
		
		return new DuplSeqAnalysis(duplSeqAnalysisEntries, duplicationCountDistribution);
	}

}
