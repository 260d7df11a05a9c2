package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Removes adapters by a free-end-gap alignment of each adapter against the read. All adapters are
 * applied in list order to one shared range.
 */
public class AdapterTrimmer implements TrimMethod
{
    /**
     * start is the read position where the adapter begins. It is zero or negative when the
     * alignment runs off the read start, and then equals minus the number of unaligned adapter
     * symbols. end is the exclusive read position where the alignment stops.
     */
    private static class AlignMatch
    {
        int start;
        int end;
        int score;

        private AlignMatch(final int start, final int end, final int score)
        {
            this.start = start;
            this.end = end;
            this.score = score;
        }

        @Override
        public String toString()
        {
            return "AlignMatch [start=" + this.start + ", end=" + this.end + ", score=" + this.score + "]";
        }
    }

    /**
     * Mark where the alignments ends
     */
    private enum AlignEnd
    {
        /**
         * Align to end of sequence
         */
        END3PRIME,
        /**
         * Align to start of sequence
         */
        END5PRIME,
        /**
         * Internal alignment in sequence
         */
        INTERNAL
    }

    /**
     * Matcher for a single adapter. Has buffers for calculations, so can be re-used.
     */
    private static class AdapterMatcher
    {
        private final TrimAdapter.ReadsOfPair readsToTrim;
        private final TrimAdapter.TrimStrand strand;
        /**
         * sequenceSymbols, alignmentMatrix and matches hold the state of the current read, so one
         * matcher must not run trimRead concurrently.
         */
        private byte[] sequenceSymbols;
        private final byte[] adapterSymbols;
        private final int adapterLength;
        private final int gapCost;
        private final int cutoff;
        private final int cutoffEnd;
        private final int mismatchCost;
        /**
         * Indexed [read position][adapter position], both offset by one for the empty prefix. It
         * grows only when a longer read arrives, so rows past the current read length keep earlier
         * values and are never read.
         */
        private int[][] alignmentMatrix;
        private final TrimAdapter.TrimAction trimAction;
        private final List<AlignMatch> matches;

        public AdapterMatcher(final TrimAdapter adapter)
        {
            this.readsToTrim = adapter.getReadsToTrim();
            this.strand = adapter.getTrimStrand();

            // Prepare the sequence symbols
            try
            {
                byte[] symbols = adapter.getSymbols();
                // Adapter and read symbols both pass through resolveSynonyms before gte compares
                // them.
                dnaAlphabet.resolveSynonyms(symbols);
                if (this.strand == TrimAdapter.TrimStrand.MINUS_STRAND)
                {
                    // Reverse complemented in place
                    AlphabetTools.reverseComplement(symbols, dnaAlphabet);
                }
                // For the minus strand the stored adapter is already reverse complemented, so all
                // matching below runs in the read's own orientation.
                this.adapterSymbols = symbols;
            }
            catch (final IllegalStateException e)
            {
                throw passthrough(e);
            }
            this.adapterLength = this.adapterSymbols.length;
            this.alignmentMatrix = null;
            this.trimAction = adapter.getTrimAction();

            // Extract the parameters
            final TrimAdapter.TrimAlignScores score = adapter.getScore();
            this.gapCost = score.getGapCost();
            this.cutoff = score.getCutoff();
            this.cutoffEnd = score.getCutoffEnd();
            // Stored negated so it can be added directly as a score. A mismatch cost of 2 adds -2,
            // while a match adds +1.
            this.mismatchCost = -score.getMismatchCost();

            // Buffer for matches
            this.matches = new ArrayList<AlignMatch>();
        }

        /**
         * Trim the sequence according to the relation between the adapter and the current read.
         *
         * @param sequence the sequence to trim
         * @param pairType whether the sequence is of single reads or one end of a pair
         * @param range the range to trim, will be updated to the new range
         * @return information about the trim result
         */
        public TrimResult2 trimRead(final BasicSequence sequence, final ReadPairType pairType,
                                    final DoubleInt range)
        {
            // Check whether we should look at the sequence
            boolean skip;
            try
            {
                // An adapter restricted to one read of a pair leaves the other read untouched.
                // Single reads are always examined.
                skip = this.readsToTrim == TrimAdapter.ReadsOfPair.FIRST
                        && pairType == ReadPairType.SECOND_IN_PAIR;
                skip = skip
                        || this.readsToTrim == TrimAdapter.ReadsOfPair.SECOND
                                && pairType == ReadPairType.FIRST_IN_PAIR;
                if (skip)
                {
                    return TrimResult2.NOTHING_TRIMMED;
                }

                // Extract the symbols and calculate scores
                loadSequence(sequence);
                final int score = bestScore();

                // See if there are enough matches
                skip = score < this.cutoff && score < this.cutoffEnd;
                // A read fails only when the best score is below both cutoffs, i.e. below the
                // smaller one. A score of at least cutoff collects matches anywhere; otherwise
                // only end-anchored matches at cutoffEnd are collected.
                if (skip)
                {
                    if (this.trimAction == TrimAdapter.TrimAction.DISCARD_WHEN_NOT_FOUND)
                    {
                        // Set range to empty
                        range.n1 = 0;
                        range.n2 = 0;
                        return TrimResult2.NOT_FOUND_COMPLETELY_TRIMMED;
                    }
                    return TrimResult2.NOTHING_TRIMMED;
                }

                // Collect the matches within the acceptable scope
                if (score >= this.cutoff)
                {
                    // Collect whole sequence
                    collectMatches(this.cutoff, AlignEnd.INTERNAL);
                }
                else if (this.strand == TrimAdapter.TrimStrand.PLUS_STRAND)
                {
                    // Plus strand: only matches aligned to the start of the sequence
                    collectMatches(this.cutoffEnd, AlignEnd.END5PRIME);
                }
                else
                {
                    // Minus strand: only matches aligned to the end of the sequence
                    collectMatches(this.cutoffEnd, AlignEnd.END3PRIME);
                }

                // Only local optima on the matrix edge are collected, and the end filter can
                // reject them all, so a passing best score may still leave this empty.
                if (this.matches.isEmpty())
                {
                    if (this.trimAction == TrimAdapter.TrimAction.DISCARD_WHEN_NOT_FOUND)
                    {
                        // Set range to empty
                        range.n1 = 0;
                        range.n2 = 0;
                        return TrimResult2.NOT_FOUND_COMPLETELY_TRIMMED;
                    }
                    return TrimResult2.NOTHING_TRIMMED;
                }
                // A discard-when-found adapter empties the read on any collected match, before any
                // position is used.
                if (this.trimAction == TrimAdapter.TrimAction.DISCARD_WHEN_FOUND)
                {
                    // Set range to empty
                    range.n1 = 0;
                    range.n2 = 0;
                    return TrimResult2.COMPLETELY_TRIMMED;
                }
                // Keeps only the span of the best strictly internal match, replacing the range
                // rather than intersecting it. Tied scores widen the span: matches (10,22,9) and
                // (15,30,9) give [10,30).
                if (this.trimAction == TrimAdapter.TrimAction.PAIRED_END)
                {
                    // Find matches with the highest score
                    int bestScore = 0;
                    int startMatch = -1;
                    int endMatch = -1;
                    for (final AlignMatch match : this.matches)
                    {
                        // Matches touching either read end are left to the end trimming below.
                        if (match.start <= 0)
                        {
                            continue;
                        }
                        if (match.end >= this.sequenceSymbols.length)
                        {
                            continue;
                        }
                        if (bestScore < match.score)
                        {
                            startMatch = match.start;
                            endMatch = match.end;
                            bestScore = match.score;
                        }
                        else if (bestScore == match.score)
                        {
                            // Widen the range
                            startMatch = Math.min(startMatch, match.start);
                            endMatch = Math.max(endMatch, match.end);
                        }
                    }
                    // startMatch stays -1 when no internal match scored above zero.
                    if (startMatch == -1 || endMatch == -1)
                    {
                        // Didn't find a paired end match, so continue with trim 3'(+) / 5'(-)
                    }
                    else
                    {
                        range.n1 = startMatch;
                        range.n2 = endMatch;
                        return TrimResult2.TRIMMED;
                    }
                }

                // Find matches at the ends
                int atStart3prime = 0;
                // Sentinels are 0 for the 3' values and length for the 5' values, meaning no
                // match. The best start-anchored end and the best end-anchored start are tracked
                // apart from the outer bounds of matches at or above cutoff.
                int atEnd5prime = this.sequenceSymbols.length;
                int atStart5prime = this.sequenceSymbols.length;
                int atEnd3prime = 0;
                int bestScore3prime = Integer.MIN_VALUE;
                int bestScore5prime = Integer.MIN_VALUE;
                for (final AlignMatch m : this.matches)
                {
                    if (m.start <= 0 && bestScore3prime < m.score)
                    {
                        // Best match at the start of the sequence
                        atStart3prime = m.end;
                        bestScore3prime = m.score;
                    }
                    if (m.end == this.sequenceSymbols.length && bestScore5prime < m.score)
                    {
                        // Best match at the end of the sequence
                        atEnd5prime = m.start;
                        bestScore5prime = m.score;
                    }
                    // Matches below cutoff come only from the end-anchored collection, so they may
                    // set the end positions but not the outer bounds.
                    if (m.score < this.cutoff)
                    {
                        // Only on the ends
                        continue;
                    }
                    if (atStart5prime > m.start)
                    {
                        // Leftmost start of an internal match
                        atStart5prime = m.start;
                    }
                    if (atEnd3prime < m.end)
                    {
                        // Rightmost end of an internal match
                        atEnd3prime = m.end;
                    }
                }
                final int length = this.sequenceSymbols.length;

                // Plus strand drops everything up to the furthest adapter end. For length 100 with
                // matches ending at 8 and 40, [40,100) is intersected with the range.
                if (this.strand == TrimAdapter.TrimStrand.PLUS_STRAND)
                {
                    final int p3prime = Math.max(atStart3prime, atEnd3prime);
                    if (p3prime == 0)
                    {
                        return TrimResult2.NOTHING_TRIMMED;
                    }
                    return clampTrim(range, p3prime, length);
                }
                // Minus strand keeps only the part before the leftmost adapter start. A value
                // equal to length means nothing was recorded.
                final int p5prime = Math.min(atEnd5prime, atStart5prime);
                if (p5prime == length)
                {
                    return TrimResult2.NOTHING_TRIMMED;
                }
                return clampTrim(range, 0, p5prime);
            }
            catch (final IllegalStateException e)
            {
                throw passthrough(e);
            }
        }

        /**
         * Set the sequence to match upon and reset the match buffer.
         *
         * @param sequence the sequence to match upon
         */
        private void loadSequence(final BasicSequence sequence)
        {
            try
            {
                this.sequenceSymbols = sequence.getSymbols();
                dnaAlphabet.resolveSynonyms(this.sequenceSymbols);
                // Reallocate only when the read needs more rows. The column count depends only on
                // the adapter, which is fixed for this matcher.
                if (this.alignmentMatrix == null
                        || this.sequenceSymbols.length + 1 > this.alignmentMatrix.length)
                {
                    this.alignmentMatrix =
                        new int[this.sequenceSymbols.length + 1][];
                    for (int i = 0; i <= this.sequenceSymbols.length; i++)
                    {
                        this.alignmentMatrix[i] = new int[this.adapterSymbols.length + 1];
                    }
                }
            }
            catch (final IllegalStateException e)
            {
                throw passthrough(e);
            }
            // Matches of the previous read must not carry over into this one.
            this.matches.clear();
        }

        /**
         * Fill in the scores a single column in the matrix
         *
         * @param x the sequence position of the column
         */
        private void fillColumn(final int x)
        {
            // Reads column x - 1 and the cell above, so columns must be filled in increasing x.
            // The diagonal adds +1 when gte holds, else mismatchCost. A gap in either sequence
            // costs gapCost.
            for (int y = 1; y <= this.adapterSymbols.length; ++y)
            {
                int res = this.mismatchCost;
                if (dnaAlphabet.gte(this.adapterSymbols[y - 1], this.sequenceSymbols[x - 1]))
                {
                    res = 1;
                }
                res += this.alignmentMatrix[x - 1][y - 1];
                int del = this.alignmentMatrix[x - 1][y];
                if (this.alignmentMatrix[x][y - 1] > del)
                {
                    del = this.alignmentMatrix[x][y - 1];
                }
                del -= this.gapCost;
                if (del > res)
                {
                    res = del;
                }
                this.alignmentMatrix[x][y] = res;
            }
        }

        /**
         * Create the scoring matrix and return the best score. The alignment has free end-gaps.
         *
         * @return The best score for end-to-end alignment
         */
        private int bestScore()
        {
            final int sl = this.sequenceSymbols.length;
            // Zero first row and column let the adapter start anywhere in the read and the read
            // start inside the adapter.
            for (int x = this.adapterLength; x >= 0; --x)
            {
                this.alignmentMatrix[0][x] = 0;
            }
            for (int y = 1; y <= sl; ++y)
            {
                this.alignmentMatrix[y][0] = 0;
            }
            for (int i = 1; i <= sl; ++i)
            {
                fillColumn(i);
            }
            // The best cell on the edges is taken: either the last adapter column, where the whole
            // adapter is placed, or the last read row, where the read ends inside the adapter.
            // Since the search starts from 0, the result is never negative.
            int res = this.alignmentMatrix[sl][0];
            for (int y = 1; y <= sl; ++y)
            {
                final int exp = this.alignmentMatrix[y][this.adapterLength];
                if (exp > res)
                {
                    res = exp;
                }
            }
            for (int x = 0; x <= this.adapterLength; ++x)
            {
                final int exp = this.alignmentMatrix[sl][x];
                if (exp > res)
                {
                    res = exp;
                }
            }
            return res;
        }

        /**
         * Backtrack to find the start position of the alignment. The score should already have
         * been calculated.
         *
         * @param xx start of backtrack
         * @param yy start of backtrack (indexed within adapter, so offset by an unknown measure)
         * @return x (index into sequence) if the whole adapter start is aligned, otherwise -y
         *         (index into adapter) when the start of the sequence is reached
         */
        private int backtrack(final int xx, final int yy)
        {
            int x = xx;
            int y = yy;
            int score = this.alignmentMatrix[x][y];
            // Re-derives each cell score, trying a read gap, then the diagonal, then an adapter
            // gap. The first fit wins, so other equally scoring paths are not followed. The throw
            // can only be reached when the matrix was not filled for the current read.
            while (y > 0 && x > 0)
            {
                if (score == this.alignmentMatrix[x - 1][y] - this.gapCost)
                {
                    --x;
                    score = score + this.gapCost;
                    continue;
                }
                int match = this.mismatchCost;
                if (dnaAlphabet.gte(this.adapterSymbols[y - 1], this.sequenceSymbols[x - 1]))
                {
                    match = 1;
                }
                if (score == this.alignmentMatrix[x - 1][y - 1] + match)
                {
                    --x;
                    --y;
                    score = score - match;
                    continue;
                }
                if (score == this.alignmentMatrix[x][y - 1] - this.gapCost)
                {
                    --y;
                    score = score + this.gapCost;
                    continue;
                }
                throw new IllegalStateException("Backtrack error");
            }
            // Examples: the adapter start reached at read position 7 returns 7. Reaching the read
            // start with 3 adapter symbols unaligned returns -3. Both reaching zero together
            // returns 0.
            if (y <= 0)
            {
                return x;
            }
            return -y;
        }

        /**
         * Extract the score on an edge position of the matrix
         *
         * @param x offset on the x axis in the matrix
         * @return score at (x, adapterLength), or along the last row when x passes the sequence end
         */
        private int scoreAt(final int x)
        {
            int y = this.adapterLength;
            int xOff = x;
            // Positions past the read end continue along the last read row, one adapter symbol
            // shorter per step. For read length 50 and adapter 12, x 53 reads cell [50][9], giving
            // collectMatches one continuous edge path.
            if (x > this.sequenceSymbols.length)
            {
                y = y - (x - this.sequenceSymbols.length);
                xOff = this.sequenceSymbols.length;
            }
            return this.alignmentMatrix[xOff][y];
        }

        /**
         * Collect the local-optimum matches scoring at least the cutoff, keeping the best end for
         * each alignment start and only the matches allowed by the end type.
         */
        private void collectMatches(final int cutoff, final AlignEnd endType)
        {
            int pStart = Integer.MIN_VALUE;
            int pEnd = Integer.MIN_VALUE;
            int pExp = 0;
            this.matches.clear();
            // Each aligned symbol adds at most 1, so with a non-negative gap cost no edge cell
            // before position cutoff can reach cutoff.
            final int begin = cutoff;
            // END5PRIME scans only whole-adapter placements. The others continue along the last
            // row down to an overlap of two adapter symbols, so scoreAt(i + 1) stays at column one
            // or above.
            final int end =
                endType == AlignEnd.END5PRIME ? this.sequenceSymbols.length
                                                : this.sequenceSymbols.length
                                                        + this.adapterSymbols.length - 2;
            for (int i = begin; i <= end; i++)
            {
                final int realEnd =
                    i > this.sequenceSymbols.length
                                                    ? this.adapterLength
                                                            - (i - this.sequenceSymbols.length)
                                                    : this.adapterLength;
                final int seqEnd =
                    i > this.sequenceSymbols.length ? this.sequenceSymbols.length : i;
                final int exp = scoreAt(i);
                final int nextExp = scoreAt(i + 1);
                // Do we have a local optimum?
                if (exp <= nextExp || exp < cutoff)
                {
                    continue;
                }
                // Only a cell scoring above its successor on the edge path is a candidate. The
                // backtracked start groups candidates of the same alignment.
                final int nStart = backtrack(seqEnd, realEnd);
                // For the same start, the better end is kept; on equal score the later one wins.
                if (pStart == nStart)
                {
                    if (exp < pExp)
                    {
                        continue;
                    }
                    pEnd = seqEnd;
                    pExp = exp;
                }
                else
                {
                    // A new start closes the pending match. It is kept for any INTERNAL match, for
                    // END5PRIME only with start exactly 0, and for END3PRIME only with end at the
                    // read end.
                    if (pStart != Integer.MIN_VALUE)
                    {
                        if (endType == AlignEnd.INTERNAL
                                || (endType == AlignEnd.END5PRIME && pStart == 0)
                                || (endType == AlignEnd.END3PRIME
                                        && pEnd == this.sequenceSymbols.length))
                        {
                            this.matches.add(new AlignMatch(pStart, pEnd, pExp));
                        }
                    }
                    pStart = nStart;
                    pEnd = seqEnd;
                    pExp = exp;
                }
            }
            // The last pending match is flushed here, and for END5PRIME this check also accepts
            // starts below 0.
            if (pStart != Integer.MIN_VALUE)
            {
                // Add the last pending match
                if (endType == AlignEnd.INTERNAL
                        || (endType == AlignEnd.END5PRIME && pStart <= 0)
                        || (endType == AlignEnd.END3PRIME && pEnd == this.sequenceSymbols.length))
                {
                    this.matches.add(new AlignMatch(pStart, pEnd, pExp));
                }
            }
        }

        /**
         * Intersects range with [min, max), and an empty result resets it to [0, 0). Range [5,90)
         * with min 20 and max 100 becomes [20,90). With min 95 it empties and reports
         * COMPLETELY_TRIMMED.
         */
        private static TrimResult2 clampTrim(final DoubleInt range, final int min, final int max)
        {
            try
            {
                if (min > range.n1)
                {
                    range.n1 = min;
                }
            }
            catch (final IllegalStateException e)
            {
                throw passthrough(e);
            }
            try
            {
                if (max < range.n2)
                {
                    range.n2 = max;
                }
            }
            catch (final IllegalStateException e)
            {
                throw passthrough(e);
            }
            try
            {
                if (range.n1 >= range.n2)
                {
                    range.n1 = 0;
                    range.n2 = 0;
                    return TrimResult2.COMPLETELY_TRIMMED;
                }
            }
            catch (final IllegalStateException e)
            {
                throw passthrough(e);
            }
            return TrimResult2.TRIMMED;
        }

        /**
         * Returns the given exception as is, so each catch rethrows the same
         * IllegalStateException, including the backtrack error.
         */
        private static IllegalStateException passthrough(final IllegalStateException ise)
        {
            return ise;
        }
    }

    private static final Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();

    private final List<AdapterMatcher> adapters;
    private final List<String> adapterNames;

    /**
     * Create a new trimmer with the described adapters.
     *
     * @param adapters the adapters to trim for
     */
    public AdapterTrimmer(final List<TrimAdapter> adapters)
    {
        this.adapters = new ArrayList<AdapterMatcher>(adapters.size());
        this.adapterNames = new ArrayList<String>(adapters.size());
        for (final TrimAdapter adapter : adapters)
        {
            this.adapters.add(new AdapterMatcher(adapter));
            // Names come from toString at construction and are used only by getDescription.
            this.adapterNames.add(adapter.toString());
        }
    }

    /**
     * Create a new adapter trimmer with a single adapter.
     *
     * @param adapter the adapter to trim for
     */
    public AdapterTrimmer(final TrimAdapter adapter)
    {
        this(Collections.singletonList(adapter));
    }

    public static final String NAME = "Adapter trimming";

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        final StringBuilder b = new StringBuilder();
        b.append("Removal of adapter sequences, using the following adapters: ");
        b.append(Platform.getLineSeparator());
        for (final String adapter : this.adapterNames)
        {
            b.append(' ');
            b.append("\u25e6");
            b.append(' ');
            b.append(adapter);
            b.append(Platform.getLineSeparator());
        }
        return b.toString();
    }

    @Override
    public TrimResult2 trim(final BasicSequence sequence, final ReadPairType pairType, final DoubleInt range)
    {
        boolean nothingTrimmed = false;
        // Every adapter aligns against the whole read but writes to one shared range. clampTrim
        // only narrows it, while a paired-end match replaces it.
        for (final AdapterMatcher adapter : this.adapters)
        {
            final TrimResult2 result = adapter.trimRead(sequence, pairType, range);

            // An emptied read ends the loop, and later adapters are not tried.
            if (result == TrimResult2.COMPLETELY_TRIMMED
                    || result == TrimResult2.NOT_FOUND_COMPLETELY_TRIMMED)
            {
                return result;
            }
            else if (result == TrimResult2.TRIMMED)
            {
                // Set once any adapter trims, and it selects TRIMMED over NOTHING_TRIMMED.
                nothingTrimmed = true;
            }
        }

        return nothingTrimmed ? TrimResult2.TRIMMED : TrimResult2.NOTHING_TRIMMED;
    }

    @Override
    public int hashCode()
    {
        // All instances hash alike, and by equals any two AdapterTrimmers are equal whatever their
        // adapters.
        return this.getClass().hashCode();
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (!(obj instanceof AdapterTrimmer))
        {
            return false;
        }

        return true;
    }
}
