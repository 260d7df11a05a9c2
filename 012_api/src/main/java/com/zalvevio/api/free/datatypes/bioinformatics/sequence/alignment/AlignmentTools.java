package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment;

import com.zalvevio.api.base.math.misc.RandomTools;
import com.zalvevio.api.base.math.misc.SingleBool;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.base.util.iterator.MovableBooleanIterator;
import com.zalvevio.api.base.util.primitive.bytes.ByteCollections;
import com.zalvevio.api.base.util.primitive.bytes.ByteList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.AlignmentColumnEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Various static methods that may be useful for working with alignments.
 */
public final class AlignmentTools {

    /** Don't let anyone instantiate this utility class. */
    private AlignmentTools() {
    }

    /**
     * Prints the rows of the given alignment to standard out
     *
     * @param alignment the alignment to print to standard out
     */
    public static void printAlignment(final Alignment alignment) {
        int n = alignment.getSequenceCount();
        for (int i = 0; i < n; i++) {
            System.out.println(alignment.getSequenceString(i)); // NOPMD
        }
    }

    /**
     * Returns the number of alignment columns in which at least one of the given
     * sequences has a symbol.
     *
     * @param sequence1 The index of the first sequence
     * @param sequence2 The index of the second sequence
     *
     * @return  The number of pairwise overlaps.
     */
    public static int numOverlaps(final Alignment alignment,
                                  final int sequence1,
                                  final int sequence2) {
        return getComparisons(alignment, sequence1, sequence2).getOverlaps();
    }

    /**
     * Returns the number of alignment columns in which both of the given
     * sequences have a symbol and the symbols could be identical.
     *
     * @param sequence1 The index of the first sequence
     * @param sequence2 The index of the second sequence
     *
     * @return  The number of pairwise identities.
     */
    public static int numIdentities(final Alignment alignment,
                                    final int sequence1,
                                    final int sequence2) {
        return getComparisons(alignment, sequence1, sequence2).getIdentities();
    }

    /**
     * Returns the number of overlapping alignment columns of the given
     * sequences that are not identities.
     *
     * @param sequence1 The index of the first sequence
     * @param sequence2 The index of the second sequence
     *
     * @return  The number of pairwise differences.
     */
    public static int numDifferences(final Alignment alignment,
                                     final int sequence1,
                                     final int sequence2) {
        return getComparisons(alignment, sequence1, sequence2).getDifferences();
    }

    /**
     * Returns the number of alignment columns in which one of the given
     * sequences has a symbol and the other has a gap.
     *
     * @param sequence1 The index of the first sequence
     * @param sequence2 The index of the second sequence
     *
     * @return  The number of pairwise gap differences.
     */
    public static int numGapDifferences(final Alignment alignment,
                                        final int sequence1,
                                        final int sequence2) {
        return getComparisons(alignment, sequence1, sequence2).getGapDifferences();
    }

    /** Class for collecting the results of comparisons of two rows of an alignment. */
    public static final class ComparisonResults {
        /** Number of alignment columns in which at least one of the given
         * sequences has a symbol.
         */
        private final int overlaps;

        /** Number of alignment columns in which both of the given
         * sequences have symbols that could be identical. */
        private final int identities;

        /** Number of alignment columns in which one of the given
         * sequences has a symbol and the other has a gap. */
        private final int gapDifferences;

        /**
         * Constructor.
         *
         * @param overlaps      Number of alignment columns in which at least one
         *                      of the given sequences has a symbol.
         * @param identities    Number of alignment columns in which both of the
         *                      given sequences have symbols that could be identical.
         * @param gapDifferences Number of alignment columns in which one of the
         *                      given sequences has a symbol and the other has a
         *                      gap.
         */
        ComparisonResults(final int overlaps, final int identities, final int gapDifferences) {
            this.overlaps       = overlaps;
            this.identities     = identities;
            this.gapDifferences = gapDifferences;
        }

        /**
         * Returns the number of alignment columns in which at least one of the
         * sequences has a symbol.
         *
         * @return  the number of overlaps
         */
        public int getOverlaps() {
            return overlaps;
        }

        /**
         * Returns the number of alignment columns in which both of the
         * sequences have symbols that could be identical.
         *
         * @return  the number of identical columns
         */
        public int getIdentities() {
            return identities;
        }

        /**
         * Returns the number of alignment columns in which one of the
         * sequences has a symbol and the other has a gap.
         *
         * @return  the number of columns with a gap on one an a symbol on the other sequence
         */
        public int getGapDifferences() {
            return gapDifferences;
        }

        /**
         * Returns the number of overlapping alignment columns that are not identities.
         *
         * @return  the number of overlaps minus the number of identities
         */
        public int getDifferences() {
            // Differences include both mismatched residues and gap differences. The count runs
            // from 0 up to getOverlaps().
            return getOverlaps() - getIdentities();
        }
    }

    /**
     * Compare the given sequences and return the results of the comparisons.
     * Negative residue values are considered to be gaps.
     *
     * @param alignment     an alignment
     * @param sequenceNumber1 Index of first alignment row
     * @param sequenceNumber2 Index of second alignment row
     * @return collected comparison results
     */
    public static ComparisonResults getComparisons(final Alignment alignment,
                                                   final int sequenceNumber1,
                                                   final int sequenceNumber2) {
        int overlaps       = 0;
        int identities     = 0;
        int gapDifferences = 0;

        // Identity is judged with the alphabet of the first sequence only.
        Alphabet alphabet = alignment.getSequence(sequenceNumber1).getAlphabet();

        ByteIterator iterator1 = alignment.getResidueIterator(sequenceNumber1);
        ByteIterator iterator2 = alignment.getResidueIterator(sequenceNumber2);

        while (iterator1.hasNext()) {
            byte residue1 = iterator1.next();
            // The second iterator is advanced in step with the first, so both rows must span the
            // same number of columns.
            byte residue2 = iterator2.next();

            // A column counts as an overlap unless both rows have a gap. Columns with gaps in both
            // rows count toward nothing.
            if ((residue1 >= 0) || (residue2 >= 0)) {
                overlaps++;
            }
            // couldBeIdentical decides matches, so what counts as an identity depends on the
            // alphabet. For example, columns (A,A), (A,-), (-,-) and (A,C) give 3 overlaps, 1
            // identity, 1 gap difference and 2 differences.
            if ((residue1 >= 0) && (residue2 >= 0) && alphabet.couldBeIdentical(residue1, residue2)) {
                identities++;
            }

            if ((residue1 < 0) && (residue2 >= 0)) {
                gapDifferences++;
            }

            if ((residue2 < 0) && (residue1 >= 0)) {
                gapDifferences++;
            }
        }

        return new ComparisonResults(overlaps, identities, gapDifferences);
    }

    /**
     * Compare the given aligned sequences and return the results of the
     * comparisons. Negative values are considered to be gaps.
     *
     * @param alphabet        Alphabet for interpreting the symbols of the sequences
     * @param alignedSymbols1 An aligned sequence
     * @param alignedSymbols2 Another aligned sequence (at least as long as
     *                        alignedSymbols1)
     * @return  the comparison results
     */
    public static ComparisonResults getComparisons(final Alphabet alphabet,
                                                   final byte[] alignedSymbols1,
                                                   final byte[] alignedSymbols2) {
        int overlaps       = 0;
        int identities     = 0;
        int gapDifferences = 0;

        // Only the first array's length is iterated, so the second must be at least that long.
        for (int i = 0; i < alignedSymbols1.length; i++) {
            byte residue1 = alignedSymbols1[i];
            byte residue2 = alignedSymbols2[i];
            if ((residue1 >= 0) || (residue2 >= 0)) {
                overlaps++;
            }
            if ((residue1 >= 0) && (residue2 >= 0) && alphabet.couldBeIdentical(residue1, residue2)) {
                identities++;
            }

            if ((residue1 < 0) && (residue2 >= 0)) {
                gapDifferences++;
            }

            if ((residue2 < 0) && (residue1 >= 0)) {
                gapDifferences++;
            }
        }

        return new ComparisonResults(overlaps, identities, gapDifferences);
    }

    /**
     * Get the consensus symbol for Sequence column in an Alignment.
     * @param locator A locator
     * @param alignmentColumnPosition  Column-position (0-based)
     * @return a symbol
     */
    public static Symbol getConsensusSymbol(final MultiIndexer locator,
                                            final int alignmentColumnPosition) {
        Alphabet alpha = locator.getAlphabet();
        return alpha.getSymbol(getConsensusSymbolIndex(locator, alignmentColumnPosition));
    }


    /**
     * Get the consensus symbol for Sequence column in an Alignment.
     * @param locator A locator
     * @param alignmentColumnPosition  Column-position (0-based)
     * @return a symbol index
     */
    @SuppressWarnings("PMD.ShortMethodName")
    public static byte getConsensusSymbolIndex(final MultiIndexer locator,
                                               final int alignmentColumnPosition) {
        final byte consensusSymbolIndex;

        // With no sequences the result is -1, the same negative gap value used in the comparisons.
        if (locator.getSequenceCount(false, true) == 0) {
            consensusSymbolIndex = -1;
        } else {
            Alphabet alpha = locator.getAlphabet();
            ByteList sequenceSymbols = ByteCollections.mutableListOf();

            Iterator<AlignmentColumnEntry> it = locator.getAlignmentColumn(alignmentColumnPosition);
            while (it.hasNext()) {
                AlignmentColumnEntry entry = it.next();
                for (int seqPos : entry.getSequencePositions()) {
                    // Gaps are skipped here, so the consensus is taken over residues only.
                    if (seqPos >= 0) {
                        sequenceSymbols.add(locator.getBasicSequence(entry.getSequenceLocator()).getResidueIndexAt(seqPos));
                    }
                }
            }
            consensusSymbolIndex = alpha.getConsensus(sequenceSymbols);
        }
        return consensusSymbolIndex;
    }

    /**
     * Get the consensus symbol for a column in an Alignment.
     * @param locator A locator
     * @param alignmentColumnPosition  Column-position (0-based)
     * @return a symbol index
     */
    @SuppressWarnings("PMD.ConfusingTernary")
    public static byte getConsensusSymbolIndexNoAmbiguous(final MultiIndexer locator,
                                                          final int alignmentColumnPosition) {
        final byte consensusSymbolIndex;

        if (locator.getSequenceCount(false, true) == 0) {
            consensusSymbolIndex = -1;
        } else {
            Alphabet alpha = locator.getAlphabet();
            // Byte.MIN_VALUE marks "nothing seen yet". If the column yields no positions at all,
            // it is returned as is.
            byte consensus = Byte.MIN_VALUE;

            Iterator<AlignmentColumnEntry> it = locator.getAlignmentColumn(alignmentColumnPosition);
            while (it.hasNext()) {
                AlignmentColumnEntry entry = it.next();
                for (int seqPos : entry.getSequencePositions()) {
                    byte s;
                    if (seqPos >= 0) {
                        s = locator.getBasicSequence(entry.getSequenceLocator()).getResidueIndexAt(seqPos);
                    } else {
                        // A gap counts as the value -1 here. A column mixing gaps and one residue
                        // therefore gives the most ambiguous symbol.
                        s = -1;
                    }
                    if (consensus == Byte.MIN_VALUE) {
                        consensus = s;
                    } else if (consensus != s) {
                        consensus = alpha.getMostAmbiguousSymbolIndex();
                        return consensus; // BREAK
                    }
                }
            }
            consensusSymbolIndex = consensus;
        }
        return consensusSymbolIndex;
    }

    /**
     * Get the consensus symbol for a column in an Alignment.
     * @param locator A locator
     * @param alignmentColumnPosition  Column-position (0-based)
     * @return a symbol index
     */
    @SuppressWarnings("PMD.ConfusingTernary")
    public static byte getConsensusSymbolIndexNoAmbiguousIgnoreGaps(final MultiIndexer locator,
                                                                    final int alignmentColumnPosition) {
        final byte consensusSymbolIndex;

        if (locator.getSequenceCount(false, true) == 0) {
            consensusSymbolIndex = -1;
        } else {
            Alphabet alpha = locator.getAlphabet();
            byte consensus = Byte.MIN_VALUE;

            Iterator<AlignmentColumnEntry> it = locator.getAlignmentColumn(alignmentColumnPosition);
            while (it.hasNext()) {
                AlignmentColumnEntry entry = it.next();
                for (int seqPos : entry.getSequencePositions()) {
                    // Unlike the previous method, gaps are skipped, so gaps mixed with a single
                    // residue give that residue.
                    if (seqPos >= 0) {
                        byte s = locator.getBasicSequence(entry.getSequenceLocator()).getResidueIndexAt(seqPos);
                        if (consensus == Byte.MIN_VALUE) {
                            consensus = s;
                        } else if (consensus != s) {
                            consensus = alpha.getMostAmbiguousSymbolIndex();
                            return consensus; // BREAK
                        }
                    }
                }
            }
            consensusSymbolIndex = consensus;
        }
        return consensusSymbolIndex;
    }

    /**
     * Get the consensus symbol for a column in an Alignment.
     * @param locator A locator
     * @param alignmentColumnPosition  Column-position (0-based)
     * @return a symbol index
     */
    public static byte getConsensusSymbolIndexNoAmbiguousMajorityRule(final MultiIndexer locator,
                                                                      final int alignmentColumnPosition) {
        final byte consensusSymbolIndex;

        if (locator.getSequenceCount(false, true) == 0) {
            consensusSymbolIndex = -1;
        } else {
            Alphabet alpha = locator.getAlphabet();
            int[] symbolCounts = new int[alpha.size()];
            int numAmbiguous = 0;
            int numGaps = 0;

            Iterator<AlignmentColumnEntry> it = locator.getAlignmentColumn(alignmentColumnPosition);
            while (it.hasNext()) {
                AlignmentColumnEntry entry = it.next();
                for (int seqPos : entry.getSequencePositions()) {
                    if (seqPos >= 0) {
                        byte s = locator.getBasicSequence(entry.getSequenceLocator()).getResidueIndexAt(seqPos);
                        // Indices at or above alpha.size() are not counted per symbol; they are
                        // tallied as ambiguous.
                        if (s < symbolCounts.length && s > -1) {
                            symbolCounts[s]++;
                        } else {
                            numAmbiguous++;
                        }
                    } else {
                        numGaps++;
                    }
                }
            }
            int maxCount = 0;
            byte majorityResidue = -1;
            // This is set when a later count equals the current maximum and cleared when a larger
            // count appears. So it is true only if the top count is shared, or if every count is 0
            // and the alphabet has more than one symbol.
            boolean occurringMoreThanOnce = false;
            for (byte i = 0; i < symbolCounts.length; i++) {
                if (symbolCounts[i] > maxCount) {
                    occurringMoreThanOnce = false;
                    maxCount = symbolCounts[i];
                    majorityResidue = i;
                } else if (symbolCounts[i] == maxCount) {
                    occurringMoreThanOnce = true;
                }
            }
            // The top residue wins over gaps and ambiguous residues when tied with them. A shared
            // top count gives the most ambiguous symbol. For example, 3 A, 3 gaps and 1 N give A,
            // while 2 A and 3 gaps give -1.
            if (maxCount >= numGaps && maxCount >= numAmbiguous) {
                if (occurringMoreThanOnce) {
                    consensusSymbolIndex = alpha.getMostAmbiguousSymbolIndex();
                } else {
                    consensusSymbolIndex = majorityResidue;
                }
            } else if (numAmbiguous >= numGaps) {
                consensusSymbolIndex = alpha.getMostAmbiguousSymbolIndex();
            } else {
                consensusSymbolIndex = -1;
            }
        }
        return consensusSymbolIndex;
    }

    /**
     * Get the majority consensus symbol for a column in an Alignment, not counting gaps.
     * @param locator A locator
     * @param alignmentColumnPosition  Column-position (0-based)
     * @return a symbol index
     */
    public static byte getConsensusSymbolIndexNoAmbiguousMajorityRuleIgnoreGaps(final MultiIndexer locator,
                                                                             final int alignmentColumnPosition) {
        final byte consensusSymbolIndex;

        if (locator.getSequenceCount(false, true) == 0) {
            consensusSymbolIndex = -1;
        } else {
            Alphabet alpha = locator.getAlphabet();
            int[] symbolCounts = new int[alpha.size()];
            int numAmbiguous = 0;

            Iterator<AlignmentColumnEntry> it = locator.getAlignmentColumn(alignmentColumnPosition);
            while (it.hasNext()) {
                AlignmentColumnEntry entry = it.next();
                for (int seqPos : entry.getSequencePositions()) {
                    if (seqPos >= 0) {
                        byte s = locator.getBasicSequence(entry.getSequenceLocator()).getResidueIndexAt(seqPos);
                        // Gaps are never counted here. Any index at or above alpha.size() counts
                        // as ambiguous.
                        if (s < symbolCounts.length) {
                            symbolCounts[s]++;
                        } else {
                            numAmbiguous++;
                        }
                    }
                }
            }
            int maxCount = 0;
            byte majorityResidue = -1;
            boolean occurringMoreThanOnce = false;
            for (byte i = 0; i < symbolCounts.length; i++) {
                if (symbolCounts[i] > maxCount) {
                    occurringMoreThanOnce = false;
                    maxCount = symbolCounts[i];
                    majorityResidue = i;
                } else if (symbolCounts[i] == maxCount) {
                    occurringMoreThanOnce = true;
                }
            }
            // The majority residue is returned only when it is unique and at least as common as
            // the ambiguous residues. Anything else gives the most ambiguous symbol.
            if (maxCount >= numAmbiguous && !occurringMoreThanOnce) {
                consensusSymbolIndex = majorityResidue;
            } else {
                consensusSymbolIndex = alpha.getMostAmbiguousSymbolIndex();
            }
        }
        return consensusSymbolIndex;
    }

    /**
     * Get the majority consensus symbol for a column in an Alignment; a gap if more than half
     * of the sequences have a gap in the column.
     * @param locator A locator
     * @param alignmentColumnPosition  Column-position (0-based)
     * @return a symbol index
     */
    public static byte getConsensusSymbolIndexNoAmbiguousMajorityRuleGapsIfMoreThanHalf(final MultiIndexer locator,
                                                                                        final int alignmentColumnPosition) {
        final byte consensusSymbolIndex;

        if (locator.getSequenceCount(false, true) == 0) {
            consensusSymbolIndex = -1;
        } else {
            Alphabet alpha = locator.getAlphabet();
            int[] symbolCounts = new int[alpha.size()];
            int sequenceCount = 0;
            int numAmbiguous = 0;
            int numGaps = 0;

            Iterator<AlignmentColumnEntry> it = locator.getAlignmentColumn(alignmentColumnPosition);
            while (it.hasNext()) {
                AlignmentColumnEntry entry = it.next();
                for (int seqPos : entry.getSequencePositions()) {
                    sequenceCount++;
                    if (seqPos >= 0) {
                        byte s = locator.getBasicSequence(entry.getSequenceLocator()).getResidueIndexAt(seqPos);
                        if (s < symbolCounts.length) {
                            symbolCounts[s]++;
                        } else {
                            numAmbiguous++;
                        }
                    } else {
                        numGaps++;
                    }
                }
            }
            // This is an integer test for "more than half". For example, 3 gaps of 5 give a gap,
            // while 2 of 4 do not.
            if (numGaps * 2 > sequenceCount) {
                consensusSymbolIndex = -1;
            } else {
                int maxCount = 0;
                byte majorityResidue = -1;
                for (byte i = 0; i < symbolCounts.length; i++) {
                    // The comparison is strict, so when counts are tied the lowest symbol index
                    // wins. This method does no tie check.
                    if (symbolCounts[i] > maxCount) {
                        maxCount = symbolCounts[i];
                        majorityResidue = i;
                    }
                }
                if (maxCount >= numAmbiguous) {
                    consensusSymbolIndex = majorityResidue;
                } else {
                    consensusSymbolIndex = alpha.getMostAmbiguousSymbolIndex();
                }
            }
        }
        return consensusSymbolIndex;
    }

    /**
     * Get the consensus symbol for a column in an Alignment; a gap if the fraction of gaps
     * reaches the limit, otherwise the most frequent symbol if its fraction among the residues
     * reaches the limit.
     * @param locator A locator
     * @param alignmentColumnPosition  Column-position (0-based)
     * @param limit the required fraction
     * @return a symbol index
     */
    public static byte getConsensusSymbolIndexNoAmbiguousLimit(final MultiIndexer locator,
                                                               final int alignmentColumnPosition,
                                                               final float limit) {
        final byte consensusSymbolIndex;

        if (locator.getSequenceCount(false, true) == 0) {
            consensusSymbolIndex = -1;
        } else {
            final Alphabet alpha = locator.getAlphabet();
            final int[] symbolCounts = new int[alpha.size()];
            int sequenceCount = 0;
            int numGaps = 0;

            final Iterator<AlignmentColumnEntry> it = locator.getAlignmentColumn(alignmentColumnPosition);
            while (it.hasNext()) {
                AlignmentColumnEntry entry = it.next();
                for (int seqPos : entry.getSequencePositions()) {
                    sequenceCount++;
                    if (seqPos >= 0) {
                        byte s = locator.getBasicSequence(entry.getSequenceLocator()).getResidueIndexAt(seqPos);
                        if (s < symbolCounts.length) {
                            symbolCounts[s]++;
                        }
                    } else {
                        numGaps++;
                    }
                }
            }
            // The gap fraction is taken over all entries in the column. For example, 2 gaps among
            // 10 entries give 0.2, so with a limit of 0.5 a residue is sought.
            if ((float) numGaps / (float) sequenceCount >= limit) {
                consensusSymbolIndex = -1;
            } else {
                int maxCount = 0;
                byte majorityResidue = -1;
                boolean occurringMoreThanOnce = false;
                for (byte i = 0; i < symbolCounts.length; i++) {
                    if (symbolCounts[i] > maxCount) {
                        occurringMoreThanOnce = false;
                        maxCount = symbolCounts[i];
                        majorityResidue = i;
                    } else if (symbolCounts[i] == maxCount) {
                        occurringMoreThanOnce = true;
                    }
                }
                // The majority fraction is taken over non-gap entries. Ambiguous residues are in
                // the denominator but in no count. Continuing the example, 5 A among 8 residues
                // give 0.625, which meets 0.5, so A is returned.
                if ((float) maxCount / (float) (sequenceCount - numGaps) >= limit && !occurringMoreThanOnce) {
                    consensusSymbolIndex = majorityResidue;
                } else {
                    consensusSymbolIndex = alpha.getMostAmbiguousSymbolIndex();
                }
            }
        }
        return consensusSymbolIndex;
    }

    /**
     * Get the consensus symbol for a column in an Alignment: the most frequent symbol if its
     * fraction among the residues reaches the limit.
     * @param locator A locator
     * @param alignmentColumnPosition  Column-position (0-based)
     * @param limit the required fraction
     * @return a symbol index
     */
    public static byte getConsensusSymbolIndexNoAmbiguousLimitIgnoreGaps(final MultiIndexer locator,
                                                               final int alignmentColumnPosition,
                                                               final float limit) {
            // This method does not check for an empty alignment, and a gap-only column does not
            // return -1.
            final Alphabet alpha = locator.getAlphabet();
            final int[] symbolCounts = new int[alpha.size()];
            int sequenceCount = 0;
            int numGaps = 0;

            final Iterator<AlignmentColumnEntry> it = locator.getAlignmentColumn(alignmentColumnPosition);
            while (it.hasNext()) {
                AlignmentColumnEntry entry = it.next();
                for (int seqPos : entry.getSequencePositions()) {
                    sequenceCount++;
                    if (seqPos >= 0) {
                        byte s = locator.getBasicSequence(entry.getSequenceLocator()).getResidueIndexAt(seqPos);
                        if (s < symbolCounts.length) {
                            symbolCounts[s]++;
                        }
                    } else {
                        numGaps++;
                    }
                }
            }
            int maxCount = 0;
            byte majorityResidue = -1;
            boolean occurringMoreThanOnce = false;
            for (byte i = 0; i < symbolCounts.length; i++) {
                if (symbolCounts[i] > maxCount) {
                    occurringMoreThanOnce = false;
                    maxCount = symbolCounts[i];
                    majorityResidue = i;
                } else if (symbolCounts[i] == maxCount) {
                    occurringMoreThanOnce = true;
                }
            }
            // If every entry is a gap, 0f / 0f is NaN and the comparison is false, so the most
            // ambiguous symbol is returned.
            if ((float) maxCount / (float) (sequenceCount - numGaps) >= limit && !occurringMoreThanOnce) {
                return majorityResidue;
            } else {
                return alpha.getMostAmbiguousSymbolIndex();
            }
        }


    /**
     * Sorts the sequences in the given alignment by their average positions in the leaves of the given tree.
     * Gives an error if the alignment and the tree do not agree on number or names of sequences
     * @param alignment     An alignment
     * @param tree          A tree whose leaves are unique identifiers for the sequences in the alignment
     */
    public static void sortSequencesByTree(Alignment alignment, PhyloTree tree) {
        Set<String> idsInTree = new HashSet<String>(alignment.getSequenceCount());
        findIdsInTree(tree.getRoot(), idsInTree);
        Map<String, Integer> idToIndex = new HashMap<String, Integer>(alignment.getSequenceCount());
        for (int i = 0; i < alignment.getSequenceCount(); i++) {
            idToIndex.put(PhyloTools.getUniqueSequenceId(alignment.getSequence(i)), i);
        }
        // The tree leaves and the alignment must name exactly the same set of unique sequence ids.
        // Otherwise some leaf or row would have no place in the permutation.
        if (!idsInTree.equals(idToIndex.keySet())) {
            throw new IllegalArgumentException("Disagreement between alignment and tree: Aligmnent sequence ids: " + idToIndex.keySet() +
                                                       ". Tree sequence ids: " + idsInTree);
        }
        int nodeCount = tree.getNodeCount();
        // Get average sequence numbers
        double[] averageSequenceNumbers = new double[nodeCount];
        int[] sequenceCounts = new int[nodeCount];
        fillAverageSequenceNumbers(tree.getRoot(), averageSequenceNumbers, sequenceCounts, idToIndex);
        // Find permutation
        int[] permutation = new int[alignment.getSequenceCount()];
        fillPermutation(tree.getRoot(), permutation, 0, averageSequenceNumbers, idToIndex);
        Permutation rearrangement = PermutationTools.getRearrangement(permutation);
        // Rearrange:
        if (!rearrangement.isIdentity()) {
            alignment.rearrangeSequences(rearrangement);
        }
    }

    /**
     * Get set of leaf ids
     */
    private static void findIdsInTree(PhyloNode node, Set<String> idsInTree) {
        if (node.isLeaf()) {
            idsInTree.add(node.getSeqName());
        } else {
            Iterator<PhyloNode> i = node.getChildIterator();
            while (i.hasNext()) {
                PhyloNode child = i.next();
                findIdsInTree(child, idsInTree);
            }
        }
    }

    /**
     * Gets average sequence numbers for each node. Fills sequenceCounts at the same time
     * @param node should be tree root initially
     */
    private static void fillAverageSequenceNumbers(PhyloNode node, double[] averageSequenceNumbers, int[] sequenceCount, Map<String, Integer> idToIndex) {
        // Both arrays are indexed by node id, so every id in the tree must be below
        // getNodeCount().
        int id = node.getId();
        if (node.isLeaf()) {
            // A leaf's value is its current row index in the alignment. Its name must be a key of
            // idToIndex, which the check in sortSequencesByTree ensures.
            averageSequenceNumbers[id] = idToIndex.get(node.getSeqName());
            sequenceCount[id] = 1;
        } else {
            Iterator<PhyloNode> i = node.getChildIterator();
            while (i.hasNext()) {
                PhyloNode child = i.next();
                fillAverageSequenceNumbers(child, averageSequenceNumbers, sequenceCount, idToIndex);
                // Each child's average is weighted by its leaf count, so the parent gets the mean
                // over all leaves below it. For example, a leaf with index 1 and a subtree
                // averaging 4 over two leaves give (1*1 + 4*2) / 3 = 3.
                averageSequenceNumbers[id] += averageSequenceNumbers[child.getId()] * sequenceCount[child.getId()];
                sequenceCount[id] += sequenceCount[child.getId()];
            }
            averageSequenceNumbers[id] /= sequenceCount[id];
        }
    }

    /**
     * Recursively fills permutation from nodes sorted by averageSequenceNumbers.
     *
     * @param node    tree root initially
     * @param index   should be 0 initially. It will fill from index to index+numberOfLeaves below the node
     * @return new index
     */
    private static int fillPermutation(PhyloNode node, int[] permutation, int index, final double[] averageSequenceNumbers,
                                       Map<String, Integer> idToIndex) {
        if (node.isLeaf()) {
            int seqnum = idToIndex.get(node.getSeqName());
            // The entry for the old row number is its new row number. Leaves are numbered in the
            // order they are visited.
            permutation[seqnum] = index;
            return index + 1;
        } else {
            List<PhyloNode> childList = new ArrayList<PhyloNode>();
            Iterator<PhyloNode> i = node.getChildIterator();
            while (i.hasNext()) {
                PhyloNode child = i.next();
                childList.add(child);
            }
            // Children are visited in order of their average original index. Subtrees whose
            // sequences already sat higher in the alignment stay higher, keeping the new order
            // close to the old one.
            Collections.sort(childList, new Comparator<PhyloNode>() {
                public int compare(PhyloNode p1, PhyloNode p2) {
                    return Double.compare(averageSequenceNumbers[p1.getId()], averageSequenceNumbers[p2.getId()]);
                }
            });
            int newIndex = index;
            Iterator<PhyloNode> i1 = childList.iterator();
            while (i1.hasNext()) {
                PhyloNode child = i1.next();
                newIndex = fillPermutation(child, permutation, newIndex, averageSequenceNumbers, idToIndex);
            }
            return newIndex;
        }
    }

    /**
     * Get an alignment with the columns shuffled around
     * @param ctx a context
     * @param alignment an alignment
     * @return an alignment with the columns shuffled around
     */
    public static Alignment getShuffled(ApplicationContext ctx, Alignment alignment) {
        return getShuffled(ctx, alignment, RandomTools.getRandom());
    }

    /**
     * Get an alignment with the columns shuffled around
     * @param ctx a context
     * @param alignment an alignment
     * @param random Random generator for shuffling the columns
     * @return an alignment with the columns shuffled around
     */
    public static Alignment getShuffled(ApplicationContext ctx, Alignment alignment, Random random) {
        HistoryEntry historyEntry = new HistoryEntry("Shuffle alignment", ctx);
        historyEntry.addReferredObjects(new ClcObject[]{alignment});
        int[][] indices = new int[alignment.getLength()][];
        for (int i = 0; i < indices.length; i++) {
            // Each column is cloned because the loop below overwrites its entries with new
            // positions.
            indices[i] = alignment.getSequencePositions(i).clone();
        }
        // The list from Arrays.asList is a view over the array of columns, so shuffling it
        // reorders indices itself. Each column keeps its rows together.
        Collections.shuffle(Arrays.asList(indices), random);
        Sequence[] sequences = new Sequence[alignment.getSequenceCount()];
        for (int i = 0; i < sequences.length; i++) {
            Sequence alignSeq = alignment.getSequence(i);
            Alphabet alphabet = alignSeq.getAlphabet();
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < indices.length; j++) {
                if (indices[j][i] >= 0) {
                    sb.append(alphabet.getSymbol(alignSeq.getSymbolIndexAt(indices[j][i])).getCharName());
                    // The entry is rewritten to the residue's position in the new sequence string.
                    // Only whether it is non-negative is read afterwards.
                    indices[j][i] = sb.length() - 1;
                }
            }
            sequences[i] = FactoryManager.getInstance().getSequenceFactory()
                    .createSequence(alignSeq.getName(),
                                    sb.toString(),
                                    alignSeq.getAlphabetType());
        }

        // All rows start at offset 0 in the new alignment.
        int[] startPositions = new int[sequences.length];
        boolean[][] residues = new boolean[sequences.length][indices.length];
        for (int i = 0; i < residues.length; i++) {
            for (int j = 0; j < residues[i].length; j++) {
                residues[i][j] = indices[j][i] >= 0;
            }
        }
        Alignment result = FactoryManager.getInstance().getAlignmentFactory()
            .createAlignment(sequences,
                             startPositions,
                             residues);
        result.addHistory(historyEntry);
        return result;
    }

    /**
     * Get an alignment where the columns are resampled from another of equal length
     * @param ctx a context
     * @param alignment an alignment
     * @return an alignment where the columns are resampled from another of equal length
     */
    public static Alignment getBootstrapped(ApplicationContext ctx, Alignment alignment) {
        return getBootstrapped(ctx, alignment, RandomTools.getRandom());
    }


    /**
     * Get an alignment where the columns are resampled from another of equal length
     * @param ctx a context
     * @param alignment an alignment
     * @param random Random generator for resampling
     * @return an alignment where the columns are resampled from another of equal length
     */
    public static Alignment getBootstrapped(ApplicationContext ctx, Alignment alignment, Random random) {
        HistoryEntry historyEntry = new HistoryEntry("Bootstrapping", ctx);
        historyEntry.addReferredObjects(new ClcObject[]{alignment});
        // Here posCount[k] is how often original column k is drawn, and the counts sum to the
        // alignment length. For example, length 4 with draws 2, 0, 2, 3 gives [1, 0, 2, 1].
        int[] posCount = new int[alignment.getLength()];
        for (int i = 0; i < posCount.length; i++) {
            posCount[random.nextInt(posCount.length)]++;
        }
        Sequence[] sequences = new Sequence[alignment.getSequenceCount()];
        boolean[][] residues = new boolean[sequences.length][posCount.length];
        for (int i = 0; i < sequences.length; i++) {
            Sequence alignSeq = alignment.getSequence(i);
            Alphabet alphabet = alignSeq.getAlphabet();
            StringBuffer sb = new StringBuffer();
            int newPos = 0;
            int oldPos = 0;
            ByteIterator j = alignment.getResidueIterator(i);
            while (j.hasNext()) {
                byte sym = j.next();
                // Columns keep their original order and are only repeated or dropped, so newPos
                // ends exactly at the alignment length.
                for (int k = 0; k < posCount[oldPos]; k++) {
                    boolean res = sym >= 0;
                    if (res) {
                        sb.append(alphabet.getSymbol(sym).getCharName());
                    }
                    residues[i][newPos] = sym >= 0;
                    newPos++;
                }
                oldPos++;
            }
            sequences[i] = FactoryManager.getInstance().getSequenceFactory()
                    .createSequence(alignSeq.getName(),
                                    sb.toString(),
                                    alphabet.getType());
        }

        int[] startPositions = new int[sequences.length];
        Alignment result = FactoryManager.getInstance().getAlignmentFactory()
                .createAlignment(sequences,
                                 startPositions,
                                 residues);
        result.addHistory(historyEntry);
        // Remove created sequences
        for (Sequence seq : sequences) {
            seq.increaseUsage();
            seq.decreaseUsage();
        }
        return result;
    }

    /**
     * Remove alignment columns contained in the given region
     *
     * @param alignment from where to remove columns
     * @param region the (incl. boundaries) of positions of which to remove
     * columns
     */
    public static void removeColumns(final Alignment alignment, Region region) {
        // A null region removes nothing and opens no undo block.
        if (region == null) {
            return;
        }
        // Ordering and merging first means that no two intervals overlap. That keeps the backwards
        // removal valid.
        region = RegionTools.getOrderedRegionWithoutOverlaps(region);

        // copy the intervals to a list and remove them from the last one backwards
        List<Interval> intervals = new ArrayList<Interval>();
        for (Interval interval : region) {
            intervals.add(interval);
        }
        // Intervals are removed from the last one backwards so that earlier intervals keep their
        // positions. For example, with 2..3 and 7..8, removing 2..3 first would shift 7..8 to
        // 5..6.
        Collections.reverse(intervals);

        // One undo and event block wraps every interval, so the removal undoes as one step.
        alignment.startUndoAndEventBlock("remove columns");
        for (Interval interval : intervals) {
            // The outermost bounds of each interval are used, taking the minimum of its first
            // position and the maximum of its last.
            int firstPos = interval.getFirstPos().getMin();
            int lastPos = interval.getLastPos().getMax();
            alignment.removeColumns(firstPos, lastPos);
        }

        alignment.endUndoAndEventBlock();
    }

    /**
     * Remove alignment columns of the selected region
     *
     * @param alignment from where to remove columns
     */
    public static void removeSelection(final Alignment alignment) {
        AlignmentSelection selection = alignment.getSelection();
        // Without a selected region nothing is removed and no undo block is opened.
        if (selection.getRegion() == null) {
            return;
        }
        Region region = RegionTools.getOrderedRegionWithoutOverlaps(selection.getRegion());
        // copy the intervals to a list and remove them from the last one backwards
        List<Interval> intervals = new ArrayList<Interval>();
        for (Interval interval : region) {
            intervals.add(interval);
        }
        // The intervals are reversed for the same reason as in removeColumns: removing a later
        // interval does not move an earlier one.
        Collections.reverse(intervals);

        // Columns are removed only in the selected rows; unselected rows are passed as false.
        boolean[] sequenceIncluded = new boolean[alignment.getSequenceCount()];
        for (int i = 0, n = alignment.getSequenceCount(); i < n; i++) {
            sequenceIncluded[i] = selection.isSequenceSelected(i);
        }
        // make one undo-block containing all the column removals
        alignment.startUndoAndEventBlock("remove selection");
        for (Interval interval : intervals) {
            alignment.removeColumns(interval.getFirstPos().getMin(),
                interval.getLastPos().getMax(),
                sequenceIncluded);
        }

        alignment.endUndoAndEventBlock();

    }


    /**
     * Replaces the symbols in a sequence from start to end with newAlignedSymbols and changes the alignment for the
     * same part of the alignment accordingly.
     */
    public static void replaceSymbols(Alignment alignment,
                                      int sequenceNumber,
                                      byte[] newAlignedSymbols,
                                      int start,
                                      int end) {
        // The change flags and the returned region are discarded.
        replaceSymbols(alignment, sequenceNumber, newAlignedSymbols, start, end, new SingleBool(false), new SingleBool(false));
    }

    /**
     * Replaces the symbols in a sequence from start to end with newAlignedSymbols and changes the alignment for the
     * same part of the alignment accordingly.
     *
     * @param alignment           the alignment to change
     * @param sequenceNumber      the sequence to change
     * @param newAlignedSymbols   the new symbols
     * @param start               the start position in alignment coordinates
     * @param end                 the end position in alignment coordinates
     * @param sequenceChanged     will be set to true iff any symbol in the sequence was changed
     * @param alignmentChanged    will be set to true iff the alignment was changed in any way
     * @return the replaced region in sequence coordinates, or null if the sequence was not changed
     */
    public static Region replaceSymbols(Alignment alignment,
                                        int sequenceNumber,
                                        byte[] newAlignedSymbols,
                                        int start,
                                        int end,
                                        SingleBool sequenceChanged,
                                        SingleBool alignmentChanged) {
        // The new symbols may be longer than the range they replace but never shrink it. For
        // example, 5 new symbols over start 10 and end 13 give columnDiff 2, so two gap columns
        // are inserted at 13 and the range becomes 10..15. Shorter input gives 0 here.
        final int columnDiff = Math.max(0, newAlignedSymbols.length - (end - start));
        int actualEndPos = end;
        // insert gaps if needed
        if (0 < columnDiff) {
            // The gap columns are inserted before the sequence coordinates are converted, so the
            // conversion sees the widened range.
            alignment.insertGapColumns(actualEndPos, columnDiff);
            actualEndPos = start + newAlignedSymbols.length;
        }
        // get the core components of the alignment and sequence
        BasicIndexer alignSeqIndexer = new AlignmentSequenceIndexer(alignment, sequenceNumber);
        // These are computed before changeAlignment runs, so they span the residues the region
        // holds now, which are exactly the ones replaced below.
        int seqStartPos = RegionTools.convertFromAlignmentCoordinates(start, alignSeqIndexer);
        int seqEndPos = RegionTools.convertFromAlignmentCoordinates(actualEndPos, alignSeqIndexer);
        // count the non-gaps in the inserted symbols
        final int newSequenceSymbolCount = newAlignedSymbols.length - ArrayTools.countOccurrences(newAlignedSymbols,
                                                                                            (byte) -1);
        Sequence seq = alignment.getSequence(sequenceNumber);
        // copy the non-gap symbols into a new array
        byte[] newSequenceSymbols = new byte[newSequenceSymbolCount];
        // create a new indices array describing the length and gap status of inserted symbols
        boolean[] indices = new boolean[Math.max(newAlignedSymbols.length, end - start)];
        for (int i = 0, p = 0; i < newAlignedSymbols.length; i++) {
            if (0 <= newAlignedSymbols[i]) {
                newSequenceSymbols[p++] = newAlignedSymbols[i];
                indices[i] = true;
            }
        }
        // check for changes in the alignment
        alignmentChanged.b = 0 != columnDiff;
        if (!alignmentChanged.b) {
            MovableBooleanIterator resIter = alignment.getIsResidueIterator(sequenceNumber);
            resIter.moveTo(start);
            for (int j = 0; j < indices.length; j++) {
                if (resIter.next() != indices[j]) {
                    alignmentChanged.b = true;
                    break;
                }
            }
        }
        // make the changes
        if (alignmentChanged.b) {
            alignment.changeAlignment(sequenceNumber, start, indices);
        }
        // check for changes in the sequence
        sequenceChanged.b = (newSequenceSymbols.length != seqEndPos - seqStartPos);
        if (!sequenceChanged.b) {
            // note: at this stage, we know that newSequenceSymbols.length == seqEndPos-seqStartPos
            // compare symbol by symbol, up until the first difference
            byte[] oldSequenceSymbols = seq.getSymbols(seqStartPos, seqEndPos);
            for (int i = 0; i < oldSequenceSymbols.length; i++) {
                if (oldSequenceSymbols[i] != newSequenceSymbols[i]) {
                    sequenceChanged.b = true;
                    break;
                }
            }
        }
        // make the changes
        if (sequenceChanged.b) {
            seq.replaceSymbols(newSequenceSymbols, seqStartPos, seqEndPos);
            // The region is in sequence coordinates, not alignment columns.
            return new Region(seqStartPos, seqEndPos);
        }
        return null;
    }

    /**
     * Moves the given sequence to index 0, keeping the order of the other sequences.
     */
    public static void moveToFirst(Alignment alignment, int indexOfSequenceToMove) {
        if (indexOfSequenceToMove == 0) { // No change
            return;
        }
        final int n = alignment.getSequenceCount();
        // The index is checked only after the early return, so index 0 is accepted even for an
        // empty alignment.
        IndexOutOfBoundsExceptions.checkIndex(indexOfSequenceToMove, n);
        // Each entry is the new position of row i. For example, n = 4 and index 2 give [1, 2, 0,
        // 3].
        final int[] newIndices = new int[n];
        for (int i = 0; i < n; i++) {
            if (i < indexOfSequenceToMove) {
                newIndices[i] = i + 1;
            } else if (indexOfSequenceToMove < i) {
                newIndices[i] = i;
            } else {  // i == index
                newIndices[i] = 0;
            }
        }
        alignment.rearrangeSequences(PermutationTools.getRearrangement(newIndices));
    }

}
