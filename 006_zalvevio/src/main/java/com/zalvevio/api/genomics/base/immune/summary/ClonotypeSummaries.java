/*
 * Computes per-chain summary statistics over a collection of clonotypes: the CDR3 length
 * distribution, segment usage split into unambiguous and ambiguous counts, a diversity index, a
 * cumulative frequency curve and rarefaction points. Every method first keeps only the clonotypes
 * whose chain equals the requested chain, and then weights or sorts them by count. Cumulative
 * frequencies use the stored percentage frequencies when every clonotype has one, and otherwise
 * normalise counts; both paths end in the same prefix-sum step. All methods are static and share
 * no state.
 */
package com.zalvevio.api.genomics.base.immune.summary;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.genomics.base.immune.DiversityIndex;
import com.zalvevio.api.genomics.base.immune.PointWithCI;
import com.zalvevio.api.genomics.base.immune.Rarefaction;
import com.zalvevio.api.genomics.base.immune.compare.ComparableChain;
import com.zalvevio.api.genomics.base.immune.references.SegmentId;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class ClonotypeSummaries {
    public static FrequencyDistribution computeCdr3LengthDistribution(Collection<? extends SummarizableClonotype> clonotypes,
                                                                      ComparableChain chain) {
        FrequencyDistribution fd = new FrequencyDistribution();
        for (SummarizableClonotype clonotype : clonotypes) {
            if (chain.equals(clonotype.getChain())) {
                // Each clonotype adds its count to the bin for its CDR3 length, so the
                // distribution is weighted by count rather than by the number of clonotypes. Two
                // length-14 clonotypes with counts 3 and 5 put 8 in bin 14.
                fd.add(clonotype.getCdr3Length(), clonotype.getCount());
            }
        }
        return fd;
    }

    public static SegmentUsages computeSegmentUsages(Collection<? extends SummarizableClonotype> clonotypes,
                                                     ComparableChain chain, SegmentType segmentType) {
        // Compute gene usages
        MapOfCounts<SegmentId> segmentUsage = MapOfCounts.createEmpty();
        MapOfCounts<SegmentId> ambiguousSegmentUsage = MapOfCounts.createEmpty();
        for (SummarizableClonotype clonotype : clonotypes) {
            if (chain.equals(clonotype.getChain())) {
                int count = clonotype.getCount();
                Collection<? extends SegmentId> segmentIds = clonotype.getSegmentIds(segmentType);
                // A clonotype with several candidate segments adds its full count to each
                // candidate in the ambiguous map. Count 10 with two candidates adds 10 to each, so
                // ambiguous totals can exceed the clonotype counts. A clonotype with no candidate
                // for this segment type is not counted anywhere.
                if (segmentIds.size() > 1) {
                    // Ambiguous genes
                    for (SegmentId segmentId : segmentIds) {
                        ambiguousSegmentUsage.add(segmentId, count);
                    }
                } else if (segmentIds.size() == 1) {
                    // Unambiguous genes
                    SegmentId segmentId = segmentIds.iterator().next();
                    segmentUsage.add(segmentId, count);
                }
            }
        }

        // Return results
        return new SegmentUsages(segmentUsage, ambiguousSegmentUsage);
    }

    /**
     * The counts of the matching clonotypes are streamed to the chosen index in collection order,
     * without sorting. If no clonotype has the chain, the index receives an empty iterator.
     */
    public static double computeDiversityIndex(Collection<? extends SummarizableClonotype> clonotypes,
                                               ComparableChain chain, DiversityIndex diversityIndex) {
        // Compute diversity index
        Iterator<Long> iterator = clonotypes.stream()
                .filter(e -> chain.equals(e.getChain()))
                .mapToLong(e -> e.getCount())
                .iterator();

        // Return result
        double diversityIndexValue = diversityIndex.computeFromSample(iterator);
        return diversityIndexValue;
    }

    public static double[] computeCumulativeFrequencies(Collection<? extends SummarizableClonotype> clonotypes,
                                                        ComparableChain chain) {
        // The frequency path is used only when every clonotype in the whole collection, not just
        // this chain, has a frequency. A mix, or an empty collection, falls back to counts.
        boolean allClonotypesHaveFreqs = SummarizableClonotype.hasFrequencies(clonotypes);
        if (allClonotypesHaveFreqs) {
            return computeCumulativeFrequenciesFromFrequencies(clonotypes, chain);
        } else {
            return computeCumulativeFrequenciesFromCounts(clonotypes, chain);
        }
    }

    private static double[] computeCumulativeFrequenciesFromFrequencies(Collection<? extends SummarizableClonotype> clonotypes,
                                                                        ComparableChain chain) {
        // Stored frequencies are not renormalised, so the last cumulative value is this chain's
        // percentages summed and divided by 100, which is not forced to equal 1.
        double[] clonotypeFreqsDecreasing = clonotypes.stream()
                .filter(e -> chain.equals(e.getChain()))
                .map(SummarizableClonotype::getFrequency)
                .map(f -> f / 100.0)  // The data comes in percentages, get fractions in [0,1] instead
                .sorted(Comparator.reverseOrder())
                .mapToDouble(e -> e)
                .toArray();
        return cumulateFrequencies(clonotypeFreqsDecreasing);
    }

    private static double[] computeCumulativeFrequenciesFromCounts(Collection<? extends SummarizableClonotype> clonotypes,
                                                                   ComparableChain chain) {
        // Compute counts
        @SuppressWarnings("SSBasedInspection")
        Collection<Integer> countsDecreasing = getCountsForChainDecreasing(clonotypes, chain);

        // Convert to frequencies
        long sumCounts = 0;
        // Summing into a long keeps the total from overflowing int when many large counts are
        // added.
        for (int count : countsDecreasing) {
            sumCounts += count;
        }

        // With no matching clonotypes, or only zero counts, an empty array is returned and the
        // division is skipped. The frequency path instead returns the one-element array {0} when
        // no clonotype matches.
        if (sumCounts == 0) {
            return new double[0];
        }

        double total = sumCounts;
        double[] clonotypeFreqsDecreasing = countsDecreasing.stream()
                .mapToDouble(i -> i / total)
                .toArray();
        return cumulateFrequencies(clonotypeFreqsDecreasing);
    }

    private static double[] cumulateFrequencies(double[] clonotypeFreqs) {
        // The result has one more entry than the input and starts at 0, so entry k is the share
        // held by the top k clonotypes. Inputs 0.5, 0.3, 0.2 give 0, 0.5, 0.8, 1.0.
        double[] cumulativeFreqs = new double[clonotypeFreqs.length + 1];
        for (int i = 0; i < clonotypeFreqs.length; i++) {
            cumulativeFreqs[i + 1] = cumulativeFreqs[i] + clonotypeFreqs[i];
        }
        return cumulativeFreqs;
    }

    public static Collection<PointWithCI> computeRarefaction(Collection<? extends SummarizableClonotype> clonotypes, ComparableChain chain) {
        Collection<Integer> counts = getCountsForChainDecreasing(clonotypes, chain);
        // Rarefaction receives this chain's counts ordered from largest to smallest.
        Collection<PointWithCI> rarefaction = Rarefaction.rarefaction(counts);
        return rarefaction;
    }

    public static Collection<Integer> getCountsForChainDecreasing(Collection<? extends SummarizableClonotype> clonotypes,
                                                                  ComparableChain chain) {
        // Only the count values are kept, reverse-sorted so the largest comes first, in a list
        // built fresh on each call.
        @SuppressWarnings("SSBasedInspection")
        List<Integer> topCounts = clonotypes.stream()
                .filter(e -> chain.equals(e.getChain()))  // Also throws NPE if chain is unknown
                .map(SummarizableClonotype::getCount)
                .sorted(Comparator.reverseOrder())
                .collect(Collectors.toList());
        return topCounts;
    }
}
