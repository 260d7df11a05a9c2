/*
 * Counts every k-mer over a buffer of short sequences, then picks the most over-represented ones
 * against a base-composition background. The constructor allocates one position-aware counter per
 * possible k-mer, indexed directly by its 2-bit packed code. call() fills those counters, and
 * getAnalysis() reads them afterwards, so call() must have run first. getAnalysis() decodes each
 * code back into symbols, keeps a small top list per read type and merges the positional coverage
 * of all k-mers.
 */
package com.zalvevio.genomics.base.algo.qc.analysis;

import com.zalvevio.api.genomics.base.algo.qc.ReadType;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.KmerAnalysisEntry;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.Tools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class KmerAnalysisCalculator implements Callable<Integer> {

    /**
     * Caps k so that the 4^k counters stay within memory and the packed code fits in an int; k =
     * 15 already needs 4^15 = 1073741824 counters.
     */
    static final int KMER_LENGTH_HARD_LIMIT = 15;
    public static final int MAX_KMERS_FOR_OUTPUT = 4;

    private final List<VeryBasicSequence> analysisBuffer;
    private final int kmerLength;
    private final int dictSize;
    private final int hashCodeMask;

    private final CountersPerReadType[] kmerCounters;


    KmerAnalysisCalculator(final List<VeryBasicSequence> analysisBuffer,
                           final int maxConsideredSequenceLengthUnpaired,
                           final int maxConsideredSequenceLengthPaired,
                           final int kmerLength) {
        if (kmerLength > KMER_LENGTH_HARD_LIMIT) {
            throw new IllegalArgumentException("kmerLength can't exceed " + KMER_LENGTH_HARD_LIMIT);
        }
        this.analysisBuffer = analysisBuffer;
        this.kmerLength = kmerLength;
        // 4^k codes exist because each base takes 2 bits; with k = 3 there are 64 codes and
        // hashCodeMask is 63, keeping only the last 6 bits (three bases).
        this.dictSize = (int)Math.pow(4.0, kmerLength); // Hashcode calculation is done on the
                                                        // variable 2-bit encoded symbols
        this.hashCodeMask = dictSize - 1;
        this.kmerCounters = new CountersPerReadType[dictSize];

        for (int i = 0; i < dictSize; ++i) {
            kmerCounters[i] = new CountersPerReadType(maxConsideredSequenceLengthUnpaired, maxConsideredSequenceLengthPaired);
        }
    }


    @Override
    public Integer call() {
        // Rolling k-mer code: each step shifts in 2 new bits and masks off the oldest base. With k
        // = 3 and symbols 1, 2, 3, the code goes 1, 6 (4|2), then 27 (24|3), and the first k-mer
        // is counted at position 0. Always returns null.
        for (final VeryBasicSequence sequence : analysisBuffer) {
            final int seqLen = sequence.length;
            // Empty sequences are skipped; they add nothing to any counter.
            if (seqLen == 0) {
                continue;
            }
            final byte[] seqSymbols = sequence.symbols;

            int successiveValidBasesCounter = 0;
            int kmerHashCode = 0;
            for (int seqIdx = 0; seqIdx < seqLen; ++seqIdx) {
                final byte symbol = seqSymbols[seqIdx];
                kmerHashCode = (kmerHashCode << 2) & hashCodeMask; // Shift 2-bit symbols up 1 pos. and cut overflow off
                // Symbols below Tools.DNA_ALPHABET_SIZE count as valid bases. Any other symbol
                // leaves zero bits in its slot and resets the run length, so no k-mer is counted
                // until k valid bases follow, by which time that slot has been shifted out.
                if (symbol < Tools.DNA_ALPHABET_SIZE) {
                    kmerHashCode |= symbol;
                    ++successiveValidBasesCounter;
                } else {
                    // Invalid symbol encountered - reset, but keep hashbits
                    successiveValidBasesCounter = 0;
                }
                if (successiveValidBasesCounter >= kmerLength) {
                    // The current pos - kmerLength + 1 is the start of the current kmer
                    kmerCounters[kmerHashCode].increase(seqIdx - kmerLength + 1, sequence.type);
                }
            }
        }

        return null;
    }


    KmerAnalysis getAnalysis(final BasicAnalysis basicAnalysis,
                             final Set<ReadType> foundTypes) {
        final KmerAnalysisEntry.OverrepresentationComparator comparator = new KmerAnalysisEntry.OverrepresentationComparator();

        // Background base probabilities per read type: uniform 0.25 when no basic analysis is
        // given, otherwise each base's share of the A+T+C+G total.
        Map<ReadType, Map<Byte, Double>> probabilities = new HashMap<>();
        for (ReadType type : foundTypes) {
            Map<Byte, Double> probs = Stream.of(Tools.DNA_BASE_A, Tools.DNA_BASE_T, Tools.DNA_BASE_C, Tools.DNA_BASE_G)
                    .collect(Collectors.toMap(sym -> sym, sym -> 0.25));

            if (basicAnalysis != null) {
                long aCount = basicAnalysis.getBaseWiseAdenineDistributions().get(type).getCummulativeCount();
                long tCount = basicAnalysis.getBaseWiseThymineDistributions().get(type).getCummulativeCount();
                long cCount = basicAnalysis.getBaseWiseCytosineDistributions().get(type).getCummulativeCount();
                long gCount = basicAnalysis.getBaseWiseGuanineDistributions().get(type).getCummulativeCount();
                long nonNCount = aCount + tCount + cCount + gCount;
                probs.put(Tools.DNA_BASE_A, aCount/(double)nonNCount);
                probs.put(Tools.DNA_BASE_T, tCount/(double)nonNCount);
                probs.put(Tools.DNA_BASE_C, cCount/(double)nonNCount);
                probs.put(Tools.DNA_BASE_G, gCount/(double)nonNCount);
            }

            probabilities.put(type, probs);
        }

        ListPerReadType<KmerAnalysisEntry> kmerAnalysisEntries = new ListPerReadType<>(foundTypes);
        DistributionPerReadType kmerCoverageDistribution = new DistributionPerReadType();
        
        // Generate kmer from a kmer hashcode
        for (int kmerHashCode = 0; kmerHashCode < dictSize; ++kmerHashCode) {
            byte[] kmerSymbols = new byte[kmerLength];
            for (int i = 0; i < kmerLength; ++i) {
                // i == 0 => kmerSymbols[0] == 2-bits of hashcode with highest weight (2-bit encoded nucleotide)
                kmerSymbols[i] = (byte)((kmerHashCode >> (2 * (kmerLength - 1 - i))) & 3);
            }

            final DistributionPerReadType baseWiseDistribution = new DistributionPerReadType(kmerCounters[kmerHashCode]);

            // The merged coverage sums the positional counts of every k-mer, including those
            // skipped below.
            kmerCoverageDistribution.addAll(baseWiseDistribution);
            for (final ReadType type : foundTypes) {
                final double expectedProbability = getExpectedKmerProbability(kmerSymbols, probabilities.get(type));
                // A k-mer containing a base with zero background probability has no expected
                // frequency and is left out.
                if (expectedProbability == 0d) continue;
                final KmerAnalysisEntry kmerAnalysisEntry = new KmerAnalysisEntry(kmerSymbols, expectedProbability, baseWiseDistribution.get(type));
                kmerAnalysisEntries.get(type).add(kmerAnalysisEntry);
                final int length = kmerAnalysisEntries.get(type).size();
                // Keeps at most MAX_KMERS_FOR_OUTPUT entries per type. After each insertion that
                // overflows, all lists are re-sorted and the last-ranked entry of this type is
                // dropped.
                if (length > MAX_KMERS_FOR_OUTPUT) {
                    kmerAnalysisEntries.sort(comparator);
                    kmerAnalysisEntries.get(type).remove(length-1);
                }
            }
        }

        kmerAnalysisEntries.sort(comparator);

        return new KmerAnalysis(kmerLength, kmerAnalysisEntries, kmerCoverageDistribution, foundTypes);
    }


    /**
     * Expected probability of a k-mer is the product of its bases' background probabilities.
     * Throws if a symbol has no entry in the map.
     */
    private static double getExpectedKmerProbability(final byte[] kmerSymbols,
                                                     final Map<Byte, Double> probabilities) {
        double expKmerProb = 1d;
        for (final byte sym : kmerSymbols) {
            final Double prob = probabilities.get(sym);
            if (prob == null) {
                throw new IllegalArgumentException("Could not find background probability for symbol " + sym + " " + Tools.DNA_ALPHABET.getCharName(sym));
            }
            expKmerProb *= prob;
        }
        return expKmerProb;
    }
}
