/*
 * Accumulates spike-in read counts per name for one sample and turns them into a table whose
 * ratios are each count divided by all spike-in reads plus the other reads.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SpikeInTable;
import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SpikeInTableEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpikeInTableBuilder {
    private final String sampleName;

    /**
     * Insertion-ordered, so entries come out in the order their names were first added.
     */
    private final Map<String, Integer> countsByName = new LinkedHashMap<>();

    private int otherReads = 0;

    public SpikeInTableBuilder(String sampleName) {
        this.sampleName = sampleName;
    }

    public void addCount(String name, int count) {
        Integer old = countsByName.get(name);
        int val;
        if (old != null) {
            // Repeated names add up: adding 3 and then 4 for the same name stores 7.
            val = old + count;
        } else {
            val = count;
        }
        countsByName.put(name, val);
    }

    /**
     * Replaces any earlier value instead of adding to it.
     */
    public void setOtherReads(int otherReads) {
        this.otherReads = otherReads;
    }

    public SpikeInTable build() {
        int spikeInReads = 0;
        for (int v : countsByName.values()) {
            spikeInReads += v;
        }
        int total = spikeInReads + otherReads;
        List<SpikeInTableEntry> entries = new ArrayList<>(countsByName.size());
        for (Map.Entry<String, Integer> e : countsByName.entrySet()) {
            String key = e.getKey();
            int count = e.getValue();
            double freq;
            // The 1.0d makes the division floating point; with counts 30 and 10 and 960 other
            // reads the total is 1000, giving ratios 0.03 and 0.01, while an empty or all-zero
            // builder gives ratio 0 instead of dividing by zero.
            if (total > 0) {
                freq = 1.0d * count / total;
            } else {
                freq = 0.0d;
            }
            SpikeInTableEntry entry = new SpikeInTableEntry(key, count, freq);
            entries.add(entry);
        }
        return new SpikeInTable(this.sampleName, entries);
    }
}
