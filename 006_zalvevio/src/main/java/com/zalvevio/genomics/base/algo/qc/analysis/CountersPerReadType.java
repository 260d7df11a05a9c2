/*
 * Keeps one array of long counters per read type, with R1 and R2 sharing the paired size.
 * Calculators fill it through increase as a position- or value-indexed tally and convert it into
 * frequency distributions. Through the three-value constructor it also serves as a holder of one
 * total per read type.
 */
package com.zalvevio.genomics.base.algo.qc.analysis;

import com.zalvevio.api.genomics.base.algo.qc.ReadType;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.Tools;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

public final class CountersPerReadType {
	
	private final Map<ReadType, long[]> counters;

	{
		counters = new EnumMap<>(ReadType.class);
	}
	
	/**
	 * Wraps each total in a one-element array so that getTotal returns it unchanged.
	 */
	public CountersPerReadType(long unpaired, long r1, long r2) {

		counters.put(ReadType.UNPAIRED, new long[] {unpaired});
		counters.put(ReadType.R1, new long[] {r1});
		counters.put(ReadType.R2, new long[] {r2});
		
	}
	
	CountersPerReadType(int sizeUnpaired, int sizePaired) {
		
		counters.put(ReadType.UNPAIRED, new long[sizeUnpaired]);
		counters.put(ReadType.R1, new long[sizePaired]);
		counters.put(ReadType.R2, new long[sizePaired]);
		
	}
	 
	/**
	 * Indices at or beyond the array size are ignored silently; a negative index is not checked
	 * and throws.
	 */
	void increase(int i, ReadType type) {
		if (i < this.counters.get(type).length) {
			this.counters.get(type)[i]++;
		}
	}
	
	DistributionPerReadType getFrequencyDistribution() {
		
		return new DistributionPerReadType(
				Tools.getFrequencyDistribution(new long[][] {this.counters.get(ReadType.UNPAIRED)}),
				Tools.getFrequencyDistribution(new long[][] {this.counters.get(ReadType.R1)}),
				Tools.getFrequencyDistribution(new long[][] {this.counters.get(ReadType.R2)})
		);
	}
	
	
	/**
	 * No bound check here, unlike increase.
	 */
	long getCount(int index, ReadType type) {
		return this.counters.get(type)[index];
	}

	public long getTotal(ReadType type) {
		return Arrays.stream(this.counters.get(type)).sum();
	}
	
	public long getTotal() {
		return getTotal(ReadType.UNPAIRED) + getTotal(ReadType.R1) + getTotal(ReadType.R2);
	}
	
	public int length(ReadType type) {
		return this.counters.get(type).length;
	}

}
