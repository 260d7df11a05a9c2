/*
 * Measures how alike pairs of samples are in their spike-in ratios. Tables are collected with
 * addTable, and computeCorrelations then visits each unordered pair once. It reuses a per-sample
 * set of low-abundance entry names, built the first time that sample is seen. For each pair,
 * computeCorrelation takes the entries counted at least 10 times in either table, drops any entry
 * that is low in either, and compares the two tables' ratios for the rest as a squared Pearson
 * correlation. The result keeps the sample names, both directions of each pair and the
 * low-abundance sets.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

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

public class CorrelationCalculator {

    private final List<SpikeInTable> tables = new ArrayList<SpikeInTable>();

    public void addTable(SpikeInTable table) {
        tables.add(table);
    }

    public CorrelationResult computeCorrelations() {
        // Cache keyed by sample name, so each table's low-abundance names are computed once
        // however many pairs it joins; tables sharing a sample name also share one set.
        Map<String, Set<String>> lowReadEntries = CreateMap.of();
        List<String> names = new ArrayList<>(tables.size());
        for (int i = 0; i < tables.size(); i++) {
            names.add(tables.get(i).getSampleName());
        }
        Collection<CorrelationResult.Correlation> entries = new ArrayList<>();
        int sz = tables.size();
        for (int i = 0; i < sz; i++) {
            SpikeInTable t1 = tables.get(i);
            Set<String> lowReadEntries1 = lowReadEntries.get(t1.getSampleName());
            if (lowReadEntries1 == null) {
                lowReadEntries1 = getLowAbundanceNames(t1);
                lowReadEntries.put(t1.getSampleName(), lowReadEntries1);
            }
            // Starting at i + 1 skips self pairs and repeats: 3 tables give pairs (0,1), (0,2) and
            // (1,2), which means 6 entries, and no table is paired with itself.
            for (int j = i + 1; j < sz; j++) {
                SpikeInTable t2 = tables.get(j);
                Set<String> lowReadEntries2 = lowReadEntries.get(t2.getSampleName());
                if (lowReadEntries2 == null) {
                    lowReadEntries2 = getLowAbundanceNames(t2);
                    lowReadEntries.put(t2.getSampleName(), lowReadEntries2);
                }
                // An entry that is too low in either sample is left out of this pair's comparison.
                Set<String> excludedEntryNames = CreateSet.of();
                excludedEntryNames.addAll(lowReadEntries1);
                excludedEntryNames.addAll(lowReadEntries2);
                excludedEntryNames = Collections.unmodifiableSet(excludedEntryNames);
                double corr = computeCorrelation(t1, t2, excludedEntryNames);
                CorrelationResult.Correlation se1 = new CorrelationResult.Correlation(t1.getSampleName(), t2.getSampleName(), corr);
                // The same value is stored in both orders so a lookup works whichever sample is
                // named first.
                CorrelationResult.Correlation se2 = new CorrelationResult.Correlation(t2.getSampleName(), t1.getSampleName(), corr);
                entries.add(se1);
                entries.add(se2);
            }
        }
        return new CorrelationResult(names, entries, lowReadEntries);
    }

    static double computeCorrelation(SpikeInTable t1, SpikeInTable t2, Set<String> excludedEntryNames) {
        Set<String> detectedNames = new HashSet<>();
        addDetectedNames(detectedNames, t1);
        addDetectedNames(detectedNames, t2);
        // Removal runs after both tables have added names, so an entry counted 50 times in one
        // sample is still dropped if its count is under 5 in the other.
        detectedNames.removeAll(excludedEntryNames);
        Map<String, Double> freq1 = getRatioMap(t1);
        Map<String, Double> freq2 = getRatioMap(t2);
        double[] d1 = new double[detectedNames.size()];
        double[] d2 = new double[detectedNames.size()];
        int pos = 0;
        for (String name : detectedNames) {
            // A name missing from one table counts as ratio 0 there; both arrays follow the same
            // set order, so their positions line up.
            double v1 = freq1.getOrDefault(name, 0.0d);
            double v2 = freq2.getOrDefault(name, 0.0d);
            d1[pos] = v1;
            d2[pos] = v2;
            pos++;
        }
        double corr = Distance.getPearsonCorrelation(d1, d2);
        // Squaring discards the sign: r = -0.8 and r = 0.8 both give 0.64.
        return Math.pow(corr, 2);
    }

    private static void addDetectedNames(Set<String> names, SpikeInTable t) {
        for (SpikeInTableEntry entry : t.getEntries()) {
            if (entry.getCount() >= 10) {
                names.add(entry.getName());
            }
        }
    }

    private static Set<String> getLowAbundanceNames(SpikeInTable t) {
        Set<String> names = CreateSet.of();
        for (SpikeInTableEntry entry : t.getEntries()) {
            if (entry.getCount() < 5 || entry.getRatio() < 0.000001) {
                names.add(entry.getName());
            }
        }
        return Collections.unmodifiableSet(names);
    }

    private static Map<String, Double> getRatioMap(SpikeInTable t) {
        Map<String, Double> freqMap = new HashMap<>();
        for (SpikeInTableEntry entry : t.getEntries()) {
            freqMap.put(entry.getName(), entry.getRatio());
        }
        return freqMap;
    }
}
