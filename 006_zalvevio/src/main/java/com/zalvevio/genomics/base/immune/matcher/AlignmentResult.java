/*
 * Runs a banded pairwise alignment of read symbols against one reference segment and records
 * whether the result passes length, similarity and motif checks. The thresholds for those checks
 * come from the per-segment-type parameters. The two factory methods differ only in the diagonal
 * band they give the private constructor: one is narrow around a known diagonal, the other spans
 * every offset. Static helpers supply the read symbols, reverse-complemented on request, and pick
 * the best candidates among processed reads.
 */
package com.zalvevio.genomics.base.immune.matcher;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.genomics.base.immune.ImmuneRepertoireParameters;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;
import com.zalvevio.genomics.base.immune.clonotype.AbstractClonotypeEntryBuilders;
import com.zalvevio.genomics.base.immune.clonotype.Match;
import com.zalvevio.genomics.base.immune.clonotype.alignment.BandedPairwiseAlignment;
import com.zalvevio.genomics.base.immune.clonotype.alignment.PairwiseAlignmentWithMotifPos;
import com.zalvevio.genomics.base.immune.references.ReferenceSegmentImpl;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Calculate alignment with some kind of validation
 */
class AlignmentResult {
    /**
     * Scales the error rate in isAlmostAccurateEnough, allowing up to 1.25 times the allowed
     * error. Example: similarity 0.9 gives maxErrorRate 0.1, so error 0.12 passes (0.096) and
     * error 0.13 fails (0.104).
     */
    private static final double FRACTION = 0.8;
    private static final Alphabet DNA_ALPHABET = AlphabetTools.getDnaAlphabet();


    private final PairwiseAlignmentWithMotifPos alignment;

    /**
     * Equals 1 minus the similarity fraction for the segment type.
     */
    private final double maxErrorRate;

    private final boolean isMissingMotifWhenExpected;
    private final boolean alignmentIsLongEnough;
    private final boolean alignmentIsAccurateEnough;

    static AlignmentResult of(byte[] readSymbols, ReferenceSegmentImpl refSeg, Match.MatchType matchtype, int diag, int maxError,
                              BandedPairwiseAlignment.PairwiseAlignmentType type, ImmuneRepertoireParameters parameters,
                              SegmentType segmentType) {
        // The band is widened by one diagonal beyond the error allowance on each side. Example:
        // diag 5 and maxError 2 give diagonals 2 through 8, and the read start is always 0.
        return new AlignmentResult(
                0, readSymbols, refSeg, matchtype, diag - maxError - 1, diag + maxError + 1, type,
                parameters, segmentType);
    }

    static AlignmentResult of(int readStart, byte[] readSymbols, ReferenceSegmentImpl refSeg, Match.MatchType matchtype,
                              BandedPairwiseAlignment.PairwiseAlignmentType type, ImmuneRepertoireParameters parameters,
                              SegmentType segmentType) {
        // Spans every possible offset of the reference against the read. Example: reference length
        // 300 and read length 150 give diagonals -300 through 150.
        return new AlignmentResult(
                readStart, readSymbols, refSeg, matchtype, -refSeg.getLength(), readSymbols.length, type,
                parameters, segmentType);
    }

    private AlignmentResult(int matchStart, byte[] matchSymbols, ReferenceSegmentImpl refSeg, Match.MatchType matchtype, int lowerDiag,
                            int upperDiag, BandedPairwiseAlignment.PairwiseAlignmentType type, ImmuneRepertoireParameters parameters, SegmentType segmentType) {
        double similarityFraction = parameters.getSimilarityFraction(segmentType);
        this.maxErrorRate = 1 - similarityFraction;
        double lengthFraction = parameters.getLengthFraction(segmentType);

        // The error allowance passed here is the same value as maxErrorRate.
        this.alignment = BandedPairwiseAlignment.align(
                matchStart, matchSymbols, refSeg.getSequenceAsSymbols(), matchtype, lowerDiag, upperDiag, 1 - similarityFraction, refSeg.getMotifPos(), type);

        // With no alignment, all three flags are false, so isGood is false and
        // isTooSmallLengthFraction is true.
        if (alignment == null) {
            alignmentIsLongEnough = false;
            alignmentIsAccurateEnough = false;
            isMissingMotifWhenExpected = false;
        } else {
            this.alignmentIsLongEnough = alignment.isLongEnough(lengthFraction, refSeg.getLength());
            this.alignmentIsAccurateEnough = alignment.isAccurateEnough(similarityFraction);
            // A missing motif counts against the alignment only for segment types that expect a
            // motif position.
            this.isMissingMotifWhenExpected = segmentType.shouldHaveMotifPos() && alignment.getMotifPos().isEmpty();
        }
    }

    boolean isAlmostAccurateEnough() {
        // True only when the strict accuracy check failed but the error rate is within the relaxed
        // bound given by FRACTION.
        return !alignmentIsAccurateEnough && (alignment.getErrorRate() * FRACTION <= maxErrorRate);
    }

    boolean isGood() {
        return alignmentIsLongEnough && alignmentIsAccurateEnough && !isMissingMotifWhenExpected;
    }

    PairwiseAlignmentWithMotifPos getAlignment() {
        return alignment;
    }

    boolean isTooSmallLengthFraction() {
        return !alignmentIsLongEnough;
    }

    /**
     * With reverse set, the read's string is reverse-complemented and converted back to DNA
     * symbols; otherwise the read's own symbols are returned.
     */
    static byte[] getSymbols(BasicSequence read, boolean reverse) {
        byte[] readSymbols;
        if (reverse) {
            String reversed = AlphabetTools.getReverseComplement(read.getString(), DNA_ALPHABET);
            readSymbols = AlphabetTools.convertToBytes(reversed, DNA_ALPHABET);
        } else {
            readSymbols = read.getSymbols();
        }
        return readSymbols;
    }

    static void addBestToProcessedReads(Collection<AbstractClonotypeEntryBuilders.ProcessedRead> matches, List<AbstractClonotypeEntryBuilders.ProcessedRead> processedReads) {
        // Returns early because max().getAsInt() on an empty stream would throw.
        if (matches.isEmpty())
            return;

        // Keeps every match tied on both best score and lowest error, ordered by reference
        // identifier. Example: scores 40/0.05, 42/0.05 and 42/0.03 keep only the last. Two matches
        // at 42/0.03 would both be added, lower identifier first.
        int bestScore = matches.stream().mapToInt((match) -> match.getAlignment().getAlignmentWithScore().getScore()).max().getAsInt();
        double lowestError = matches.stream().filter((match) -> match.getAlignment().getAlignmentWithScore().getScore() == bestScore).
                mapToDouble((match) -> match.getAlignment().getErrorRate()).min().getAsDouble();
        matches.stream().filter((match) -> match.getAlignment().getAlignmentWithScore().getScore() == bestScore && match.getAlignment().getErrorRate() == lowestError).sorted(new Comparator<AbstractClonotypeEntryBuilders.ProcessedRead>() {
            @Override
            public int compare(AbstractClonotypeEntryBuilders.ProcessedRead p1, AbstractClonotypeEntryBuilders.ProcessedRead p2) {
                return Integer.compare(p1.getReferenceIdentifier(), p2.getReferenceIdentifier());
            }
        }).forEach((match) -> processedReads.add(match));
    }
}
