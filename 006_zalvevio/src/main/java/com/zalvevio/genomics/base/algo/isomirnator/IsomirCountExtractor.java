/*
 * Builds per-sample isomiR count tables whose rows are keyed by read sequence and labelled with
 * names gathered across a whole set of samples. The from factory runs a first pass over every
 * match of every sample to map each sequence to the sorted, comma-joined set of names it aligned
 * to, and that map is kept as shared state. createTable then sums match weights per sequence for
 * one sample in sequence order. It adds zero-count rows for every sequence named in the first pass
 * so all tables list the same sequences. Samples whose clusters lack match weights raise
 * AlgoWarningException in both passes.
 */
package com.zalvevio.genomics.base.algo.isomirnator;

import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.util.string.StringSorter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.annotation.MatchWeightAnnotation;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaGroupedSample;
import com.zalvevio.datatypes.bioinformatics.smallrnaanalysis.IsomirCountTable;
import com.zalvevio.datatypes.bioinformatics.smallrnaanalysis.IsomirCountTableEntry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class IsomirCountExtractor {
    /**
     * Built once by from and only read afterwards. It supplies row names and the set of rows every
     * table must contain.
     */
    private final Map<String, String> sequenceToName;

    IsomirCountExtractor(Map<String, String> sequenceToName) {
        this.sequenceToName = sequenceToName;
    }

    public static IsomirCountExtractor from(List<SmallRnaGroupedSample> samples, Activity activity) throws InterruptedException, AlgoWarningException{
        return new IsomirCountExtractor(allIsomirs(samples, activity));
    }

    /**
     * Names are gathered into sets first, so duplicate names for one sequence collapse before
     * joining.
     */
    private static Map<String, String> allIsomirs(List<SmallRnaGroupedSample> samples, Activity activity) throws InterruptedException, AlgoWarningException {
        Map<String, Set<String>> sequenceToSetOfNames = new HashMap<>();
        int countSamples = 0;

        for(SmallRnaGroupedSample sample : samples) {
            activity.checkStop();
            activity.setProgress(countSamples++, samples.size());

            List<AssemblySequenceCluster> clusters = sample.getClusters();
            for(AssemblySequenceCluster asc : clusters) {
                activity.checkStop();
                // Checked per cluster, so one unweighted cluster rejects the whole sample.
                if(!MatchWeightAnnotation.getMatchesHaveWeights(asc)) {
                    throw new AlgoWarningException(sample.getName() + " does not have isomiR counts.");
                }
                activity.checkStop();
                for(ScatteredLocalAlignment match : asc.getMatches()) {
                    String sequence = match.getSequence().getString();
                    String name = extractName(match);

                    sequenceToSetOfNames.computeIfAbsent(sequence, s -> new HashSet<>()).add(name);
                }
            }
        }

        Map<String, String> sequenceToName = new HashMap<>();
        for(Map.Entry<String, Set<String>> entry : sequenceToSetOfNames.entrySet()) {
            sequenceToName.put(entry.getKey(), concatenateNames(entry.getValue()));
        }

        return sequenceToName;
    }

    private static String extractName(ScatteredLocalAlignment match) {
        // Removes every " (ambiguous)" marker, so "X (ambiguous)" and "X" count as one name in the
        // set.
        return match.getSequence().getName().replaceAll(" \\(ambiguous\\)", "");
    }

    /**
     * Returns a string containing the names of the set in sorted order separated by comma.
     */
    static String concatenateNames(Set<String> setOfNames) {
        List<String> sorted = StringSorter.getSorted(setOfNames);
        // Joins with a comma and a space, for example {"b", "a"} becomes "a, b" after sorting. An
        // empty set gives an empty string.
        return sorted.stream().collect(Collectors.joining(", "));
    }

    public IsomirCountTable createTable(SmallRnaGroupedSample sample, Activity activity) throws InterruptedException, AlgoWarningException {
        // TreeMap keys the rows by sequence, so table entries come out in natural String order of
        // the sequence.
        Map<String, Isomir> isomirMap = new TreeMap<>();
        List<AssemblySequenceCluster> clusters = sample.getClusters();

        for(AssemblySequenceCluster asc : clusters) {
            activity.checkStop();
            if(!MatchWeightAnnotation.getMatchesHaveWeights(asc)) {
                throw new AlgoWarningException(sample.getName() + " does not have isomiR counts.");
            }
            activity.checkStop();
            for (ScatteredLocalAlignment match : asc.getMatches()) {
                String sequence = match.getBasicSequence().getString();
                // Repeated matches of the same sequence accumulate into one Isomir, so counts are
                // summed weights, not match counts.
                isomirMap.computeIfAbsent(sequence, Isomir::new)
                        .addMatch(match);
            }
        }

        // Make sure we add all sequences with a name even if there were not matches in this particular sample
        // This is important to make IsomirCountTables consistent across samples in the case that isomirs are empty.
        // For example, if one sample in a table produces no isomirs, it is better to produce a table with all the
        // isomirs and a count of zero, that is instead omitting the sample entirely.

        for(String sequence : sequenceToName.keySet()) {
            // Sequences absent from this sample get a fresh Isomir with count 0 and ambiguous
            // false.
            isomirMap.computeIfAbsent(sequence, Isomir::new);
        }

        List<IsomirCountTableEntry> tableEntries = isomirMap.values().stream()
                .map(i -> createEntry(i))
                .toList();

        return new IsomirCountTable(tableEntries);
    }

    /**
     * The name is looked up by the sequence string. A sequence not present in the shared map gets
     * a null name.
     */
    IsomirCountTableEntry createEntry(Isomir isomir) {
        return new IsomirCountTableEntry(
                sequenceToName.get(isomir.sequence()),
                isomir.sequence(),
                isomir.count(),
                isomir.ambiguous()
        );
    }

    /**
     * Mutable accumulator for one sequence in one sample table.
     */
    static class Isomir {
        private final String sequence;
        private int count = 0;
        private boolean ambiguous = false;

        public Isomir(String sequence) {
            this.sequence = sequence;
        }

        public Isomir addMatch(ScatteredLocalAlignment match) {
            // Each match adds the weight annotated on its basic sequence, rather than 1.
            count += MatchWeightAnnotation.getWeight(match.getBasicSequence());
            // Sticky: once any match aligned to more than one location, the row stays ambiguous.
            ambiguous = ambiguous || match.getMultiMatchCount() > 1;
            return this;
        }

        public String sequence() {
            return sequence;
        }

        public int count() {
            return count;
        }

        public boolean ambiguous() {
            return ambiguous;
        }
    }

}
