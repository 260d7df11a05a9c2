/*
 * Detects adapter read-through in a read pair by finding the longest overlap between the start of
 * the first read and the reverse complement of the start of the second read. The bases past that
 * overlap on each read are treated as overhang. trimPair resets and fills the per-pair fields that
 * isTrimmed, getTrimRange and getLinkerRange then read, so it must run before them for each pair.
 * In the initial pass one statistics object both supplies base fractions and receives counts. In
 * the trim pass the fractions come from the error profile and the counts go to a separate target.
 */
package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

public class OverlapTrimmer
implements PairTrimmer {
    private int bestOverlap = 0;
    private int mismatchCount = 0;
    /**
     * Bases of each read that lie beyond the accepted overlap; both stay 0 when no overlap is
     * accepted.
     */
    private int seq1Remainder = 0;
    private int seq0Remainder = 0;
    /**
     * Overlap score minus the overhang penalties; its sign decides the reported ranges and whether
     * the pair counts as trimmed.
     */
    private int score = 0;
    private int seq0Length = 0;
    private int seq1Length = 0;
    private Alphabet alphabet = AlphabetTools.getDnaAlphabet();
    private ReadThroughTrimStatistics targetBuffer;
    private ReadThroughTrimStatistics errorProfile;
    private final PassType passType;
    /**
     * Read once when the class loads, so the checks below run only when assertions are enabled for
     * this class.
     */
    private static final boolean $assertionsDisabled = !OverlapTrimmer.class.desiredAssertionStatus();

    static OverlapTrimmer initialPass(ReadThroughTrimStatistics readThroughTrimStatistics) {
        return new OverlapTrimmer(readThroughTrimStatistics, readThroughTrimStatistics, PassType.INITIAL_PASS);
    }

    static OverlapTrimmer trimPass(ReadThroughTrimStatistics errorProfile, ReadThroughTrimStatistics targetFrequencies) {
        return new OverlapTrimmer(errorProfile, targetFrequencies, PassType.TRIM_PASS);
    }

    private OverlapTrimmer(ReadThroughTrimStatistics errorProfile, ReadThroughTrimStatistics targetFrequencies, PassType passType) {
        // The initial pass reads fractions from the same statistics it is filling, so both
        // arguments must be one object.
        if (passType == PassType.INITIAL_PASS && !$assertionsDisabled && targetFrequencies != errorProfile) {
            throw new AssertionError();
        }
        // The per-position loops in trimPair bound both objects by the target's maxLength, so the
        // two lengths must agree.
        if (!$assertionsDisabled && targetFrequencies.getMaxLength() != errorProfile.getMaxLength()) {
            throw new AssertionError();
        }
        this.passType = passType;
        this.targetBuffer = targetFrequencies;
        this.errorProfile = errorProfile;
    }

    private void resetCounts() {
        this.bestOverlap = 0;
        this.seq1Remainder = 0;
        this.seq0Remainder = 0;
        this.mismatchCount = 0;
        this.score = 0;
    }

    // Finds the longest overlap between read 1 and the reverse complement of read 2;
    // the bases overhanging that overlap are treated as adapter read-through.
    @Override
    public void trimPair(BasicSequence seq0, BasicSequence seq1) {
        this.resetCounts();
        this.seq0Length = seq0.getLength();
        this.seq1Length = seq1.getLength();
        byte[] read1 = seq0.getSymbols();
        // Complemented on a copy, which leaves the array returned by getSymbols unchanged; the
        // reversal comes from reading read2 backwards below.
        byte[] read2 = (byte[])seq1.getSymbols().clone();
        this.alphabet.complement(read2);
        int minOverlap = 15;
        // The mismatch allowance grows with the length of read 1: a 100-base read allows 1 +
        // 100/15 = 7 mismatches.
        int maxMismatches = 1 + this.seq0Length / minOverlap;
        // Overlaps run from 15 up to the shorter read length; because overlap only grows, each
        // accepted overlap replaces the one before it.
        for (int overlap = minOverlap; overlap < this.seq0Length + 1 && overlap < this.seq1Length + 1; ++overlap) {
            int misMatches = 0;
            // Compares read1[i] with read2[overlap-1-i]; the loop stops once the mismatch count
            // reaches maxMismatches + 1.
            for (int i = 0; i < overlap && (read1[i] == read2[overlap - 1 - i] || ++misMatches <= maxMismatches); ++i) {
            }
            // Each mismatch costs 15 against one point per other base; overlap 30 with 1 mismatch
            // scores 29 - 15 = 14 and is kept, but 2 mismatches score 28 - 30 = -2 and the overlap
            // is rejected.
            int currentScore = this.overlapScore(overlap - misMatches, misMatches);
            if (misMatches > maxMismatches || overlap <= this.bestOverlap || currentScore <= 0) continue;
            this.mismatchCount = misMatches;
            this.bestOverlap = overlap;
            this.seq1Remainder = this.seq1Length - this.bestOverlap;
            this.seq0Remainder = this.seq0Length - this.bestOverlap;
        }
        // With no accepted overlap this is 0 - 0 = 0, so the pair is neither recorded nor trimmed.
        this.score = this.overlapScore(this.bestOverlap - this.mismatchCount, this.mismatchCount);
        if (this.score > 0 && (this.seq1Remainder > 0 || this.seq0Remainder > 0)) {
            int maxLength = this.targetBuffer.getMaxLength();
            if (this.seq0Remainder > 0) {
                // Index where the read 1 overhang starts, right after the overlap.
                int symbolDiff = read1.length - this.seq0Remainder;
                for (int i = 0; i < this.seq0Remainder && i < maxLength; ++i) {
                    // Codes above 3 collapse to 4, so each recorded base lies in 0..4.
                    byte base = this.toBaseCode(read1[symbolDiff + i]);
                    // Each of the first five overhang bases with a profile fraction below 0.5
                    // costs 15; for example, a score of 14 with one such base drops to -1.
                    if (i < 5 && this.errorProfile.read1Fraction(i, base) < 0.5) {
                        this.score -= 15;
                    }
                    this.targetBuffer.recordRead1Base(i, base);
                }
            }
            if (this.seq1Remainder > 0) {
                int symbolDiff = read2.length - this.seq1Remainder;
                for (int i = 0; i < this.seq1Remainder && i < maxLength; ++i) {
                    // read2 holds the complement, so complementing again records the base as it
                    // reads in the second sequence.
                    byte newBase = this.complementBase(read2[symbolDiff + i]);
                    if (i < 5 && this.errorProfile.read2Fraction(i, newBase) < 0.5) {
                        this.score -= 15;
                    }
                    this.targetBuffer.recordRead2Base(i, newBase);
                }
            }
        }
        // Overhang lengths are recorded only while the score stays positive after the penalties,
        // but countPair runs for every pair.
        if (this.score > 0) {
            this.targetBuffer.recordPair(this.seq1Remainder, this.seq0Remainder);
        }
        this.targetBuffer.countPair();
    }

    private int overlapScore(int correctWords, int misMatches) {
        return correctWords - misMatches * 15;
    }

    private byte complementBase(byte b) {
        return this.toBaseCode(this.alphabet.getComplement(b));
    }

    private byte toBaseCode(byte b) {
        return b <= 3 ? b : (byte)4;
    }

    @Override
    public DoubleInt getTrimRange() {
        if (!$assertionsDisabled && this.passType != PassType.TRIM_PASS) {
            throw new AssertionError("Trimming should be performed in the trim pass");
        }
        // A negative score keeps the whole first read; otherwise the range runs from 0 to where
        // its overhang starts.
        if (this.score < 0) {
            return new DoubleInt(0, this.seq0Length);
        }
        return new DoubleInt(0, this.seq0Length - this.seq0Remainder);
    }

    @Override
    public DoubleInt getLinkerRange() {
        if (!$assertionsDisabled && this.passType != PassType.TRIM_PASS) {
            throw new AssertionError("Trimming should be performed in the trim pass");
        }
        if (this.score < 0) {
            return new DoubleInt(0, this.seq1Length);
        }
        return new DoubleInt(0, this.seq1Length - this.seq1Remainder);
    }

    @Override
    public boolean isTrimmed() {
        // A score of exactly 0 reports not trimmed, even when an overhang length is set.
        return this.score > 0 && (this.seq1Remainder > 0 || this.seq0Remainder > 0);
    }

    private static enum PassType {
        INITIAL_PASS,
        TRIM_PASS;

    }

}
