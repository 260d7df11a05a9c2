/*
 * Detects paired-end read-through by aligning the start of read1 against read2 read backwards and
 * complemented, keeping the longest overlap of at least 15 bases whose score stays positive within
 * the mismatch limit. Bases outside the overlap are treated as adapter and tallied per position
 * into statistics. The first five of these bases are also checked against adapter probabilities,
 * and each unlikely base lowers the score. In the initial pass a single statistics object both
 * collects and judges; in the trim pass, initial-pass statistics judge while a second object
 * collects, and only this pass may ask for trim regions. `calculateOverlap` must run before the
 * getters, which report the most recent pair.
 */
package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

public class BasicReadThroughTrimmer implements ReadThroughTrimmer {

    /**
     * Shortest overlap tried; reads shorter than this never report read-through.
     */
    private static final int MINIMUM_OVERLAP = 15;
    private static final double PROBABILITY_THRESHOLD = 0.5;
    /**
     * Only this many tail positions are checked against adapter probabilities.
     */
    private static final int READTHROUGH_VERIFIED_NUCLEOTIDES = 5;
    private static final int MISMATCH_COST = 15;

    /**
     * Results of the latest calculateOverlap call, reset by init at its start.
     */
    private int chosenOverlap = 0;
    private int chosenMismatches = 0;
    private int unalignedStart = 0;
    private int unalignedEnd = 0;
    private int bestScore = 0;
    private int read1Length = 0;
    private int read2Length = 0;

    private Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();

    private BasicReadThroughTrimmerStatistics statistics;
    private BasicReadThroughTrimmerStatistics statisticsUsedForRejection;
    private final Mode mode;

    static BasicReadThroughTrimmer createInitialPass(BasicReadThroughTrimmerStatistics statistics){
        return new BasicReadThroughTrimmer(statistics, statistics, Mode.INITIAL_PASS);
    }

    static BasicReadThroughTrimmer createTrimPass(BasicReadThroughTrimmerStatistics initialPassStatistics, BasicReadThroughTrimmerStatistics statistics){
        return new BasicReadThroughTrimmer(initialPassStatistics, statistics, Mode.TRIM_PASS);
    }

    /**
     * Creates a new BasicReadThroughTrimmer ready for trimming.
     */
    private BasicReadThroughTrimmer(BasicReadThroughTrimmerStatistics initialPassStatistics, BasicReadThroughTrimmerStatistics statistics, Mode mode) {
        // In the initial pass, rejection and collection must use the same statistics object.
        assert mode != Mode.INITIAL_PASS || statistics == initialPassStatistics;
        assert statistics.getBufferSize() == initialPassStatistics.getBufferSize();
        this.mode = mode;
        this.statistics = statistics;
        this.statisticsUsedForRejection = initialPassStatistics;
    }

    /**
     * Read lengths are not reset here because calculateOverlap sets them right after calling init.
     */
    private void init() {
        chosenOverlap = 0;
        unalignedStart = 0;
        unalignedEnd = 0;
        chosenMismatches = 0;
        bestScore = 0;
    }

    /**
     * Try to calculate overlap between two BasicSequences.
     * @param read1 the first read
     * @param read2 the second read
     */
    @Override
    public void calculateOverlap(BasicSequence read1, BasicSequence read2) {
        init();

        read1Length = read1.getLength();
        read2Length = read2.getLength();

        byte[] read1Symbols = read1.getSymbols();
        // Cloned so that complementing does not change the array read2 returned.
        byte[] read2Symbols = read2.getSymbols().clone();

        dnaAlphabet.complement(read2Symbols);

        // 1 mismatch per 15 nt
        int maxMismatches = 1 + read1Length / 15;

        // for each possible overlap
        for (int overlap = MINIMUM_OVERLAP; overlap < read1Length+1 && overlap < read2Length+1; overlap++) {
            // loop through the overlapping nucleotides and count mismatches
            int mismatches = 0;
            // Compares read1[i] with complemented read2[overlap-1-i], i.e. read2 read backwards;
            // with overlap 20, read1[0] meets read2[19] and read1[19] meets read2[0].
            for (int i = 0; i < overlap; i++) {
                int fpos = i;
                int rpos = overlap - 1 - i;
                if (read1Symbols[fpos] != read2Symbols[rpos]) {
                    mismatches++;
                    // Stopping early leaves mismatches at maxMismatches+1, so the check below
                    // rejects this overlap. For a 100-nt read1, maxMismatches is 1 + 100/15 = 7.
                    if(mismatches > maxMismatches) {
                        break;
                    }
                }
            }
            // Each mismatch costs 15 matches, e.g. overlap 30 with 1 mismatch gives 29 - 15 = 14
            // (accepted), while 2 mismatches give 28 - 30 = -2 (rejected).
            int score = calculateScore(overlap - mismatches, mismatches);
            // Overlaps are tried in increasing order, so the longest acceptable one is kept.
            if(
                    mismatches <= maxMismatches &&
                            overlap > chosenOverlap &&
                            score > 0
                    ) {
                chosenMismatches = mismatches;
                chosenOverlap = overlap;
                // Bases past the overlap on each read; e.g. read1 of 100, read2 of 90 and overlap
                // 80 give unalignedEnd 20 and unalignedStart 10.
                unalignedStart = read2Length - overlap;
                unalignedEnd = read1Length - overlap;
            }
        }

        // When no overlap qualified, chosenOverlap is 0, so the score is 0 and no read-through is
        // reported.
        bestScore = calculateScore(chosenOverlap - chosenMismatches, chosenMismatches);
        if (bestScore > 0 && (unalignedStart > 0 || unalignedEnd > 0)) {
            final int bufferSize = statistics.getBufferSize();
            if (unalignedEnd > 0) {
                // Tallies read1's tail from its first base past the overlap, up to bufferSize
                // positions.
                for (int i = 0; i < unalignedEnd && i < bufferSize; i++) {
                    byte s = getSymbol(read1Symbols[read1Symbols.length - unalignedEnd + i]);
                    // The probability is read before this position is counted. An unlikely base
                    // costs 15, so an overlap scoring 14 drops to -1 after one such base.
                    if (i < READTHROUGH_VERIFIED_NUCLEOTIDES && statisticsUsedForRejection.getRead1AdapterProbability(i, s) < PROBABILITY_THRESHOLD) {
                        bestScore -= MISMATCH_COST;
                    }
                    statistics.incrementRead1Counts(i, s);
                }
            }
            if (unalignedStart > 0) {
                for (int i = 0; i < unalignedStart && i < bufferSize; i++) {
                    // read2 was complemented earlier, so the complement is applied again to tally
                    // its original bases.
                    byte s = getComplementedSymbol(read2Symbols[read2Symbols.length - unalignedStart + i]);
                    if (i < READTHROUGH_VERIFIED_NUCLEOTIDES && statisticsUsedForRejection.getRead2AdapterProbability(i, s) < PROBABILITY_THRESHOLD) {
                        bestScore -= MISMATCH_COST;
                    }
                    statistics.incrementRead2Counts(i, s);
                }
            }
        }

        // Trim statistics are recorded only if the score is still positive after the adapter
        // penalties.
        if(bestScore > 0) {
            statistics.updateTrimStats(
                    unalignedStart,
                    unalignedEnd
            );
        }

        // Every pair is counted, whether or not read-through was found.
        statistics.incrementCount();
    }

    private int calculateScore(int matches, int misMatches) {
        return matches - misMatches * 15;
    }

    private byte getComplementedSymbol(byte s) {
        return getSymbol(dnaAlphabet.getComplement(s));
    }

    private byte getSymbol(byte s) {
        // Any symbol code above 3 is folded into 4, so the statistics track five symbol classes
        // per position.
        if (s > 3) {
            s = 4;
        }
        return s;
    }

    /**
     * get the region of read1 that should be trimmed
     * @return DoubleInt with start/end coordinates relative read start
     */
    @Override
    public DoubleInt getFirstReadRegion() {
        // A negative score keeps the whole read; otherwise the unaligned tail is cut, e.g. read1
        // of 100 with unalignedEnd 20 gives (0, 80).
        assert mode == Mode.TRIM_PASS : "Trimming should be performed in the trim pass";
        // if score is negative, then ignore region
        if (bestScore < 0) {
            return new DoubleInt(0, read1Length);
        } else {
            return new DoubleInt(0, read1Length - unalignedEnd);
        }
    }

    /**
     * get the region of read2 that should be trimmed
     * @return DoubleInt with start/end coordinates relative read start
     */
    @Override
    public DoubleInt getSecondReadRegion() {
        // Same rule as for read1, applied with read2's length and unalignedStart.
        assert mode == Mode.TRIM_PASS : "Trimming should be performed in the trim pass";
        // if score is negative, then ignore region
        if (bestScore < 0) {
            return new DoubleInt(0, read2Length);
        } else {
            return new DoubleInt(0, read2Length - unalignedStart);
        }
    }

    /**
     * Returns true if the trimmer has found read-through to be present
     */
    @Override
    public boolean hasReadThrough() {
        // Repeats the test calculateOverlap uses before tallying tail bases, with the score as it
        // stands after penalties.
        return bestScore > 0 && (unalignedStart > 0 || unalignedEnd > 0);
    }

    /**
     * INITIAL_PASS gathers adapter statistics; TRIM_PASS judges with them and allows region
     * queries.
     */
    private static enum Mode {
       INITIAL_PASS,
       TRIM_PASS
    };

}
