/*
 * Computes, for one alignment column, the consensus symbol and the data behind it, all inside the
 * constructor, and exposes the results through getters. Per-symbol counts and quality sums are
 * copied out of the match statistics into columns where slot 0 holds gaps and slot i+1 holds
 * symbol index i. In IUPAC mode these copies are filtered for noise in place before the conflict
 * resolution mode picks the symbol. The constructor then derives a consensus quality capped at 64
 * and the list of symbols above a noise level. Feature strategies read the symbol index, the
 * ambiguity and the filteringRemovedAllReads flag from it.
 */
package com.zalvevio.base.algo.consensussequenceextraction.tools;

import com.zalvevio.api.base.algo.consensussequenceextraction.ExtractConsensusSequenceParameterInterpreter;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.primitive.bytes.ByteCollections;
import com.zalvevio.api.base.util.primitive.bytes.ByteList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.AmbiguousSymbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersectionStatistics;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;

import java.util.Iterator;

/**
 * Container class for data collected from a consensus computation at one position. Keeps the computing of consensus in one place
 */
public final class ImmutableConsensusComputation {

    /**
     * Symbol indices whose count passed the final noise level, each stored as its column slot
     * minus one.
     */
    private final ByteList symbolsSeen;
    private final byte consensusSymbolIndex;
    private final boolean useQualityScores;
    /**
     * Copies of the statistics columns for this position. In IUPAC mode the constructor filters
     * them in place, and the getters return these same arrays.
     */
    private final int[] residueCountsColumn;
    private final int[] residueQualityCountsColumn;
    private final int noiseMinimumCoverage;
    private final double noiseThreshold;
    private int qualityScoreSum;
    /**
     * Clamped to 0..64, and meaningful only when consensusQualityComputed is true.
     */
    private int consensusSymbolQuality;
    private boolean consensusQualityComputed = false;
    /**
     * Set only in IUPAC mode, when filtering zeroed every count in the column.
     */
    private boolean filteringRemovedAllReads = false;
    private boolean consensusIsAmbiguous = false;

    private ImmutableConsensusComputation(){
        residueCountsColumn = null;
        symbolsSeen = null;
        consensusSymbolIndex = -1;
        useQualityScores = false;
        residueQualityCountsColumn = null;
        noiseMinimumCoverage = 0;
        noiseThreshold = 0;
        qualityScoreSum = 0;
    }

    ImmutableConsensusComputation(
            final MatchIntersectionStatistics statistics,
            final int position,
            final ConflictResolutionMode conflictResolutionMode,
            final ExtractConsensusSequenceParameterInterpreter parameters,
            final Alphabet alphabet) {
        qualityScoreSum = 0;

        final IoArray.Session.Int[] matchResidueCounts = statistics.getMatchResidueCounts();
        final IoArray.Session.Int[] matchQualityScoreSums = statistics.getMatchQualityScoreSums();

        // getColumn copies each row's value at this position, so the in-place filtering below
        // never alters the statistics. Without quality sums, the quality column is null.
        residueQualityCountsColumn = getColumn(matchQualityScoreSums, position);
        residueCountsColumn = getColumn(matchResidueCounts, position);

        noiseMinimumCoverage = parameters.ambiguityNoiseMinimum.get();
        useQualityScores = parameters.useQualityScore.get() && statistics.useQualityScores();
        noiseThreshold = parameters.ambiguityNoiseThreshold.get();

        int coverage = statistics.getMatchTotals().get(position);

        // The quality total counts each gap as quality 30 and adds every quality row at this
        // position. For example, 2 gaps and quality rows summing to 140 give 200.
        if (matchQualityScoreSums != null) {
            final int gapCount = matchResidueCounts[0] != null ? matchResidueCounts[0].get(position) : 0;
            qualityScoreSum += 30*gapCount;
            for (IoArray.Session.Int residueQualities : matchQualityScoreSums) {
                qualityScoreSum += residueQualities != null ?
                        residueQualities.get(position) : 0;
            }
        }

        ByteList symbolsSeenBeforeFiltering = getSymbolsSeen(residueCountsColumn, 0);
        // When a single symbol is present, it becomes the consensus without filtering or conflict
        // resolution. Its quality is the total capped at 64, and filteringRemovedAllReads stays
        // false.
        if (symbolsSeenBeforeFiltering.size() == 1) {
            consensusSymbolIndex = symbolsSeenBeforeFiltering.get(0);
            consensusSymbolQuality = Math.min(64, qualityScoreSum);
            consensusQualityComputed = true;
            consensusIsAmbiguous = alphabet.getSymbol(consensusSymbolIndex) instanceof AmbiguousSymbol;
            symbolsSeen = symbolsSeenBeforeFiltering;
            return;
        }

        if (conflictResolutionMode == ConflictResolutionMode.IUPAC_CONSENSUS) {
            if (useQualityScores) {
                // The quality threshold is a fraction of the total. With a threshold of 0.25 and a
                // total of 200 it is 50, so a symbol whose quality sum is 40 is zeroed, while a
                // sum of exactly 50 stays.
                double minimumAccumulatedScore = noiseThreshold * qualityScoreSum;
                int qualityNoiseThreshold = (int)Math.ceil(minimumAccumulatedScore);
                zeroLowValues(residueQualityCountsColumn, qualityNoiseThreshold);
                zeroLowValues(residueCountsColumn, noiseMinimumCoverage);
                // The gap slot's quality is rebuilt as 30 per remaining gap after count filtering,
                // so gaps are judged by count alone. Any slot then left with zero quality loses
                // its count too.
                residueQualityCountsColumn[0] = 30 * residueCountsColumn[0];
                for (int i = 0; i < residueCountsColumn.length; i++){
                    if (residueQualityCountsColumn[i] == 0){
                        residueCountsColumn[i] = 0;
                    }
                }
            } else {
                // The count threshold is the larger of the fixed minimum and a fraction of
                // coverage, rounded up. With a minimum of 3, a fraction of 0.25 and coverage of 20
                // it is 5, so counts of 4 are dropped and counts of 5 are kept.
                int absoluteConflictThreshold = Math.max(noiseMinimumCoverage, (int) Math.ceil(noiseThreshold * coverage));
                zeroLowValues(residueCountsColumn, absoluteConflictThreshold);
            }
            filteringRemovedAllReads = ArrayTools.sum(residueCountsColumn) == 0;
        }

        if (conflictResolutionMode.usesQualityScores()) {
            if (conflictResolutionMode.equals(ConflictResolutionMode.IUPAC_CONSENSUS)) {
                // In IUPAC mode the resolution sees the filtered quality column and the unfiltered
                // quality total. Other quality-based modes get counts, coverage and qualities, and
                // the symbol is taken from the b1 part of the result.
                consensusSymbolIndex = conflictResolutionMode.getConflictResolution(alphabet, (byte)0, residueQualityCountsColumn, qualityScoreSum);
            } else {
                consensusSymbolIndex = conflictResolutionMode.getConflictResolution(alphabet, (byte) 0,
                        getResidueCountsColumn(), coverage, getResidueQualityCountsColumn()).b1;
            }
        } else {
                consensusSymbolIndex = conflictResolutionMode.getConflictResolution(alphabet, (byte)0, getResidueCountsColumn(), coverage);
        }

        Symbol consensusSymbol = alphabet.getSymbol(consensusSymbolIndex);
        consensusIsAmbiguous = consensusSymbol instanceof AmbiguousSymbol;

        if (matchQualityScoreSums != null) {
            // Consensus quality is the quality of the consensus slot, plus each alternative's when
            // the symbol is ambiguous, minus the quality of everything else, clamped to 0..64.
            // With a total of 200, a share of 150 gives 150-50=100, capped to 64; a share of 90
            // gives -20, raised to 0.
            int consensusSymbolQualitySum = 0;

            if (consensusIsAmbiguous){
                AmbiguousSymbol ambSymbol = (AmbiguousSymbol)consensusSymbol;
                Iterator<Symbol> alternativeIt = ambSymbol.getAlternativeIterator();
                while(alternativeIt.hasNext()){
                    Symbol alternativeSymbol = alternativeIt.next();
                    byte alternativeSymbolIndex = alphabet.getSymbolIndex(alternativeSymbol);
                    // Symbol index plus one is the symbol's column slot.
                    consensusSymbolQualitySum += residueQualityCountsColumn[alternativeSymbolIndex+1];
                }
            }

            consensusSymbolQualitySum += residueQualityCountsColumn[consensusSymbolIndex+1];
            consensusSymbolQuality = consensusSymbolQualitySum - (qualityScoreSum-consensusSymbolQualitySum);
            consensusSymbolQuality = Math.min(Math.max(consensusSymbolQuality, 0), 64);
            consensusQualityComputed = true;
        }

        // A listed symbol needs a count above this level: 0 for VOTE_UNAMBIGUOUS, otherwise the
        // larger of minimum-1 and the truncated fraction of coverage. With a minimum of 3, a
        // fraction of 0.25 and coverage of 20 the level is 5, so only counts of 6 or more are
        // listed.
        symbolsSeen = getSymbolsSeen(getResidueCountsColumn(),
                conflictResolutionMode == ConflictResolutionMode.VOTE_UNAMBIGUOUS ? 0 :
                Math.max(noiseMinimumCoverage-1, (int)(noiseThreshold*coverage)));
    }

    /**
     * Values equal to the minimum are kept; only smaller ones become zero.
     */
    private void zeroLowValues(int[] values, int minimum){
        for (int i = 0; i < values.length; i++){
            if (values[i] < minimum) values[i] = 0;
        }
    }

    /**
     * Slot i is reported as symbol index i-1, so the gap slot appears as -1. The loop counter is a
     * byte, so a column is expected to hold at most 127 slots.
     */
    private static ByteList getSymbolsSeen(final int[] matchResidueCountsColumn, int threshold) {
        final ByteList symbolsSeen = ByteCollections.mutableListOf();

        for(byte i = 0; i < matchResidueCountsColumn.length; ++i) {
            if(matchResidueCountsColumn[i] > threshold)
                symbolsSeen.add((byte) (i-1));
        }
        return symbolsSeen;
    }

    /**
     * Returns null when the statistics have no such rows. Otherwise it returns a fresh copy with
     * threshold 0, so null rows and non-positive values become 0.
     */
    private static final int[] getColumn(final IoArray.Session.Int[] residueCounts, final int regionPos) {
        return residueCounts == null ? null : getColumnFilterNoise(residueCounts, regionPos, 0);
    }

    /**
     * Filtering of low occurrences: counts at or below the threshold become zero.
     */
    private static final int[] getColumnFilterNoise(final IoArray.Session.Int[] residueCounts, final int regionPos, int threshold) {
        final int [] r = new int[residueCounts.length];
        for(int i = 0; i < r.length; ++i)
            r[i] = residueCounts[i] == null ? 0 : residueCounts[i].get(regionPos) <= threshold ? 0: residueCounts[i].get(regionPos);
        return r;
    }

    public ByteList getSymbolsSeen() {
        return symbolsSeen;
    }

    public byte getConsensusSymbolIndex() {
        return consensusSymbolIndex;
    }

    public int[] getResidueCountsColumn() {
        return residueCountsColumn;
    }

    public int[] getResidueQualityCountsColumn() {
        return residueQualityCountsColumn;
    }

    public int getQualityScoreSum() {
        return qualityScoreSum;
    }

    public int getConsensusSymbolQuality() {
        return consensusSymbolQuality;
    }

    public boolean consensusQualityScoreIsComputed() {
        return consensusQualityComputed;
    }

    public boolean filteringRemovedAllReads() {
        return filteringRemovedAllReads;
    }

    public boolean isAmbiguous(){
        return consensusIsAmbiguous;
    }
}
