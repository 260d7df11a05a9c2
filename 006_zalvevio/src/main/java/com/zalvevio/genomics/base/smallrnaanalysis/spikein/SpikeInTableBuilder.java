/*
 * Accumulates per-spike-in read counts for one sample and turns them into a table of counts and
 * fractions. Counts arrive through addSpikeInCount, and the unmapped count is set before done.
 * done divides each count by the sum of all spike-in counts plus the unmapped reads.
 */
package com.zalvevio.genomics.base.smallrnaanalysis.spikein;

import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SpikeInTable;
import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SpikeInTableEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpikeInTableBuilder {
	
	private final String sampleName;
	/**
	 * Insertion-ordered, so table entries follow the order in which each spike-in was first added.
	 */
	private final Map<String, Integer> spikeInToCount = new LinkedHashMap<>();
	private int notMappedToSpikeInCount = 0;

	public SpikeInTableBuilder(String sampleName) {
		this.sampleName = sampleName;
	}
	
	public void addSpikeInCount(String spikeIn, int readCount) {
		Integer oldCount = spikeInToCount.get(spikeIn);
		int newCount;
		if (oldCount != null) {
			// Repeated calls for the same name sum their counts.
			newCount = oldCount + readCount;
		} else {
			newCount = readCount;
		}
		spikeInToCount.put(spikeIn, newCount);
	}
	
	public void setNotMappedToSpikeInCount(int notMappedToSpikeInCount) {
		this.notMappedToSpikeInCount = notMappedToSpikeInCount;
	}
	
	public SpikeInTable done() {
		int totalReadCount = 0;
        for (int count : spikeInToCount.values()) {
        	totalReadCount += count;
        }
        // Example: spike-ins with 20 and 10 reads plus 970 unmapped give a total of 1000, so the
        // ratios are 0.02 and 0.01.
        totalReadCount += notMappedToSpikeInCount;
        
        List<SpikeInTableEntry> entries = new ArrayList<>(spikeInToCount.size());
        
        for (Map.Entry<String, Integer> spikeInAndCount : spikeInToCount.entrySet()) {
        	String spikeIn = spikeInAndCount.getKey();
        	int readCount = spikeInAndCount.getValue();
        	double ratio;
        	// With no reads at all the ratios are set to 0.0, since 0.0 / 0 would give NaN.
        	if (totalReadCount > 0) {
        		ratio = 1.0 * readCount / totalReadCount;
        	} else {
        		ratio = 0.0;
        	}
    		entries.add(new SpikeInTableEntry(spikeIn, readCount, ratio));
        }
        return new SpikeInTable(sampleName, entries);
	}
}
